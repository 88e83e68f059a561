/*
 * Declares native methods of the arcsoftcamera library that take a face list with orientations and
 * count, extract feature bytes per face index, and accept two feature byte arrays for a matching
 * call, plus orientation constants. Only lifecycle wiring is written in Java. The static block
 * loads the library then runs native_init, the constructor runs native_setup, and finalize runs
 * native_finalize before super.finalize.
 */
package com.melrolia.arcsoft;

public class ArcSoftFaceRecognition {
    /**
     * Codes do not follow angle order: 90° is 2, 270° is 3 and 180° is 4, while 5 to 12 cover 30°
     * steps that skip the right angles.
     */
    public final static int AFR_FOC_0 = 1;
    public final static int AFR_FOC_90 = 2;
    public final static int AFR_FOC_270 = 3;
    public final static int AFR_FOC_180 = 4;
    public final static int AFR_FOC_30 = 5;
    public final static int AFR_FOC_60 = 6;
    public final static int AFR_FOC_120 = 7;
    public final static int AFR_FOC_150 = 8;
    public final static int AFR_FOC_210 = 9;
    public final static int AFR_FOC_240 = 10;
    public final static int AFR_FOC_300 = 11;
    public final static int AFR_FOC_330 = 12;
	public native long AFR_GetFaceNumber() throws IllegalStateException;
	public native long AFR_GetFlagArray(long FaceIndex) throws IllegalStateException;

	public native int AFR_InitialEngine(int hMemMgr) throws IllegalStateException;

	public native int AFR_UninitialEngine(int hMemMgr) throws IllegalStateException;

	/**
	 * FaceIndex is int here but long in the getters; an int widens to long automatically, so the
	 * same index can be passed on unchanged.
	 */
	public native int AFR_ExtractFRFeature(int hMemMgr, int FaceIndex,
			int FaceOrient) throws IllegalStateException;
	
	public native byte[] AFR_GetFeature(long FaceIndex)
			throws IllegalStateException;
	/**
	 * The byte array and its size are passed separately, and AFR_GetFeature and AFR_GetFeatureSize
	 * for one face index return values of exactly these two types.
	 */
	public native int AFR_SetRefFaceFeature(byte[] Feature, long FeatureSize) throws IllegalStateException;
	public native int AFR_SetProbFaceFeature(byte[] Feature, long FeatureSize) throws IllegalStateException;
	public native long AFR_GetModelNumber() throws IllegalStateException;
	public native long AFR_GetFeatureSize(long FaceIndex) throws IllegalStateException;
	public native float AFR_GetSmileScore()throws IllegalStateException;
	public native int AFR_FacePairMatching(int hMemMgr) throws IllegalStateException;
	public native int AFR_SetFaceInput(long[] FaceList, long[] FaceOrientList, long FaceNumber) throws IllegalStateException;
	
	public native int AFR_SetInputImage(int format, int i4Width, int i4Height,
			int CropX, int CropY, int CropWidth, int CropHeight, byte[] pImgBuf,
			int i4ImgBufWDiv4, int path, int bPrvWndPatch);
	
	public native int AFR_SetInputImageJpeg(int format, int i4Width, int i4Height,
			int CropX, int CropY, int CropWidth, int CropHeight, byte[] pImgBuf,
			int i4ImgBufWDiv4, int path, int bPrvWndPatch);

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

    public ArcSoftFaceRecognition() {
        native_setup();
    }


}
