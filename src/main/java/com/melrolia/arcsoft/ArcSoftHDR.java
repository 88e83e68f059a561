/*
 * Declares native methods of the arcsoftcamera library that load input images per BufferIdx, run
 * two processing calls, and read outputs back per BufferIdx as attribute, pitch and plane arrays.
 * Format, noise-level and error constants come with them. Java contributes only lifecycle wiring:
 * the library load and native_init in the static block, native_setup in the constructor and
 * native_finalize on finalization.
 */
package com.melrolia.arcsoft;

public class ArcSoftHDR {
    /**
     * These are consecutive values, 0xC01 to 0xC04.
     */
    public final static long AME_PAF_YUYV_14_BIT = 3073;
    public final static long AME_PAF_NV21_14_BIT = 3074;
    public final static long AME_PAF_NV12_14_BIT = 3075;
    public final static long AME_PAF_I420_14_BIT = 3076;
    /**
     * Levels count downward: HIGH is 0 and LOW is 4, so a larger value means a lower level.
     */
    public final static int AME_NOISE_HIGH = 0;
    public final static int AME_NOISE_HIGHMID = 1;
    public final static int AME_NOISE_MID = 2;
    public final static int AME_NOISE_LOWMID = 3;
    public final static int AME_NOISE_LOW = 4;
    /**
     * These are 21, 22 and 23 in decimal.
     */
    public final static long AME_ERR_INVALID_LOW_EXPOSURED_IMAGE = 0x0015;
    public final static long AME_ERR_INVALID_OVER_EXPOSURED_IMAGE = 0x0016;
    public final static long AME_ERR_ALIGN_FAIL = 0x0017;
    public static final long MERR_BASIC_BASE = 1;

    // private variable for native context
    private int mNativeContext;

    public native long AME_EXP_Init(int hMemMgr, long EngineFlag) throws IllegalStateException;
    public native long AME_EXP_Uninit(int hMemMgr) throws IllegalStateException;
    public native long AME_AlignHighDynamicRangeImage(int hMemMgr, long pConfig, long i4CropBottom, long i4CropTop) throws IllegalStateException;
    public native long AME_TonemapHighDynamicRangeImage(int hMemMgr, long pConfig, long i4CropBottom, long i4CropTop) throws IllegalStateException;
    /**
     * PaF is a long, matching the AME_PAF_ constants; width, height and i4ImgWDiv4 are long here
     * but int in AME_SetInputImage.
     */
    public native int AME_SetImageAttrib(int BufferIdx, long i4ImgWidth, long i4ImgHeight, long i4ImgWDiv4, long PaF, long i4Exposure, int i4Lux);
    public native int AME_SetInputImage(int format, int i4Width, int i4Height, int CropX, int CropY, int CropWidth, int CropHeight, byte[] pImgBuf, int i4ImgBufWDiv4, int path, int bPrvWndPatch, int BufferIdx);
    public native int AME_SetInputImageJpeg(int format, int i4Width, int i4Height, int CropX, int CropY, int CropWidth, int CropHeight, byte[] pImgBuf, int i4ImgBufWDiv4, int path, int bPrvWndPatch, int BufferIdx);
    /**
     * The three output getters each take the same BufferIdx and return long, long and byte arrays
     * respectively.
     */
    public native long[] AME_GetOutputAttribData(int BufferIdx) throws IllegalStateException;
    public native long[] AME_GetOutputPi32PitchData(int BufferIdx) throws IllegalStateException;
    public native byte[] AME_GetOutputPpu8PlaneData(int BufferIdx) throws IllegalStateException;
    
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

    public ArcSoftHDR() {
        native_setup();
    }

}
