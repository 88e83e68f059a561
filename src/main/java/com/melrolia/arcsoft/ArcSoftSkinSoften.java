/*
 * Declares native methods of the arcsoftcamera library that take an image plane, level and model
 * settings, rectangles, points and a face count, run one processing call and return image bytes,
 * plus three mode constants. The static block loads the library then runs native_init.
 * Construction runs native_setup and finalization runs native_finalize.
 */
package com.melrolia.arcsoft;

public class ArcSoftSkinSoften {

	/**
	 * Modes are 0, 1 and 2 as long values, so passing one to an int parameter such as that of
	 * ASS_Init needs an explicit cast.
	 */
	public static final long ASS_QUALITY_FIRST = 0;
	public static final long ASS_PERFORMANCE_FIRST = 1;
	public static final long ASS_BEST_QUALITY = 2;

	public native long ASS_SetSoftenLevel(long SoftenLevel)
			throws IllegalStateException;

	public native long ASS_SetSoftenModel(long SoftenModel)
			throws IllegalStateException;

	public native long ASS_SetFeaturePts(int level, int type)
			throws IllegalStateException;

	/**
	 * Edges go in as left, right, top, bottom.
	 */
	public native int ASS_InputRect(long left, long right, long top, long bottom);

	public native int ASS_InputPoint(long Point, long Radius);

	public native int ASS_SetFaces(long nFaceNumber)
			throws IllegalStateException;

	public native int ASS_SetInputImage(long format, long i4Width,
			long i4Height, long i4Pitch, byte[] pImgBuf);
	public native int ASS_SetInputImageJpeg(long i4Width,
			long i4Height, long i4Pitch, byte[] pImgBuf);
	public native byte[] ASS_GetImgPixel()
			throws IllegalStateException;
	public native long ASS_Init(int SkinSoftenMode)
			throws IllegalStateException;
	public native int ASS_SkinSoften();
	/**
	 * ASS_UnInit takes an int hMemMgr, but ASS_Init takes none.
	 */
	public native long ASS_UnInit(int hMemMgr)
			throws IllegalStateException;
	public native int MMemMgrCreate(long MemorySize) throws IllegalStateException;

	public native void MMemMgrDestroy(int hMemMgr) throws IllegalStateException;

	private native void native_setup();

	private native final void native_finalize();

	private static native void native_init();

	// private variable for native context
	private int mNativeContext;
	@Override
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

	public ArcSoftSkinSoften() {
		native_setup();
	}
}
