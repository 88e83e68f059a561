/*
 * Declares native methods of the arcsoftcamera library that set an input image, limit work to a
 * region given by min and max coordinates, run a tracking call and read back a long array.
 * Orientation and priority constants come with them. The static block loads the library before
 * native_init, and each instance calls native_setup when built and native_finalize when finalized.
 */
package com.melrolia.arcsoft;

public class ArcSoftObjectTracking {

	// Face Orientation Flag
	public final static long ASOT_FOC_0 = 1;
	/**
	 * Codes are not in angle order: 270° is 3 and 180° is 4.
	 */
	public final static long ASOT_FOC_90 = 2;
	public final static long ASOT_FOC_270 = 3;
	public final static long ASOT_FOC_180 = 4;

	// Face Orientation Priority
	public final static long ASOT_OPF_EQUAL = 1;
	/**
	 * Priority codes run 1 to 9 with no gap, while the output priorities below start at 0.
	 */
	public final static long ASOT_OPF_0_HIGHER = 2;
	public final static long ASOT_OPF_0_ONLY = 3;
	public final static long ASOT_OPF_90_ONLY = 4;
	public final static long ASOT_OPF_270_ONLY = 5;
	public final static long ASOT_OPF_180_ONLY = 6;
	public final static long ASOT_OPF_EQUAL_EXT = 7;
	public final static long ASOT_OPF_0_HIGHER_EXT = 8;
	public final static long ASOT_OPF_USER_DEFINED = 9;

	// Face Output Priority
	public final static long ASOT_FOP_SIMILARITY = 0;
	public final static long ASOT_FOP_CENTER = 1;
	public final static long ASOT_FOP_SIZE = 2;

	public native long[] ASOT_GetObjectRect() 
			throws IllegalStateException;
    
	public native int ASOT_SetInputImage(int format, int i4Width,
			int i4Height, int CropX, int CropY, int CropWidth, int CropHeight,
			byte[] pImgBuf, int i4ImgBufWDiv4, int path, int bPrvWndPatch);

	public native int ASOT_SetInputImageJpeg(int format, int i4Width,
			int i4Height, int CropX, int CropY, int CropWidth, int CropHeight,
			byte[] pImgBuf, int i4ImgBufWDiv4, int path, int bPrvWndPatch);
	
	/**
	 * Bounds come as MinX, MaxX, MinY, MaxY, pairing the limits of each axis rather than giving
	 * two corner points.
	 */
	public native int ASOT_SetTrackingRegion(int hMemMgr, long MinX, long MaxX, long MinY,
            long MaxY);
	
	public native int ASOT_Tracking(int hMemMgr, int format, int flags) 
			throws IllegalStateException;
	
    /**
     * Format and SizeInBytes are long here, while ASOT_Tracking takes its format as int.
     */
    public native int ASOT_Initial(int hMemMgr, long Format, long SizeInBytes) throws IllegalStateException;
    public native void ASOT_Uninitial(int hMemMgr) throws IllegalStateException;
	
	public native int MMemMgrCreate(long MemorySize) throws IllegalStateException;

	public native void MMemMgrDestroy(int hMemMgr) throws IllegalStateException;
	
	
	// private variable for native context
    private int mNativeContext;

    private native void native_setup();

    private native final void native_finalize();

    private static native void native_init();
    protected void finalize() throws Throwable {
        try {
            native_finalize();
        } finally {
            super.finalize();
        }
    }

    static {
        System.loadLibrary("arcsoftcamera");
        native_init();
    }

    public ArcSoftObjectTracking() {
        native_setup();
    }

}
