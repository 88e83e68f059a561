/*
 * Declares native methods of the arcsoftcamera library that take an image plane as a byte array
 * and hand back a byte array, plus pixel-format and error constants. The static block loads the
 * library before native_init, and each instance gets native_setup when built and native_finalize
 * when finalized.
 */
package com.melrolia.arcsoft;

public class ArcSoftDynamicLighting {
    public static final long ADL_PAF_UYVY = 4;
    public static final long ADL_PAF_YUY2 = 5;
    public static final long ADL_PAF_YUV420LP_UVUV = 7;
    public static final long ADL_PAF_YUV420LP_VUVU = 8;
    public static final long ADL_PAF_YUV420_PLANAR = 10;
    public static final long ADL_MAX_ROI_RECT = 3;

    public static final long MERR_DLIGHT_BASE = -100;
    /**
     * Evaluates to -100 + 1 = -99.
     */
    public static final long MERR_NOT_DO_DLIGHT = (MERR_DLIGHT_BASE + 1);

    // private variable for native context
    private int mNativeContext;

    public native int ADL_ImageDynamiclight(int hMemMgr);

    public native int ADL_SetInputImage(long pafInput, long i4Width, long i4Height, long i4Pitch,
            byte[] pu8Yplane);

    /**
     * Unlike ADL_SetInputImage, this takes no pixel-format argument.
     */
    public native int ADL_SetInputImageJpeg(long i4Width, long i4Height, long i4Pitch,
            byte[] pu8Yplane);

    public native byte[] ADL_GetDlightImg();

    public native int MMemMgrCreate(long MemorySize) throws IllegalStateException;

    public native void MMemMgrDestroy(int hMemMgr) throws IllegalStateException;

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

    public ArcSoftDynamicLighting() {
        native_setup();
    }

}
