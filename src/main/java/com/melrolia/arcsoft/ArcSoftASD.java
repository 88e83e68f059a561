/*
 * Declares native methods of the arcsoftcamera library plus int scene constants, and the Java side
 * adds only lifecycle wiring. The static block loads the library and calls native_init once per
 * class. The constructor calls native_setup for each instance, and finalize calls native_finalize
 * when the collector reclaims the object.
 */
package com.melrolia.arcsoft;

public class ArcSoftASD {

    public native int ASD_Init(int nInitMask) throws IllegalStateException;

    public native void ASD_UnInit() throws IllegalStateException;

    public native int ASD_SceneDetector(int index,int w, int h) throws IllegalStateException;

    public native int ASD_GetSceneType() throws IllegalStateException;
    /**
     * Edges are passed as left, right, top, bottom, not the left, top, right, bottom order common
     * elsewhere.
     */
    public native void ASD_SetFaceRect(int left, int right, int top, int bottom, int roi,
            int level) throws IllegalStateException;

    public native int ASD_SetInputImage(int format, int i4Width, int i4Height, int CropX, int CropY,
            int CropWidth, int CropHeight, byte[] pImgBuf, int i4ImgBufWDiv4, int path, int bPrvWndPatch);

    public native int ASD_SetInputImageJpeg(int format, int i4Width, int i4Height, int CropX, int CropY,
            int CropWidth, int CropHeight, byte[] pImgBuf, int i4ImgBufWDiv4, int path, int bPrvWndPatch);

    public native void ASD_SetHWParameters(int WbVal_R, int WbVal_Gr, int WbVal_Gb, int WbVal_B,
            int EsVal, int IdxVal)
            throws IllegalStateException;
    private int mNativeContext;

    /**
     * Scene codes are sparse (0, 2, 4 to 7, 9, 10, 12, 19, 21, 24, 25), so a lookup by code needs
     * a map or a 26-slot array, not 13 slots.
     */
    public final static int ASD_AUTO = 0;
    public final static int ASD_NIGHT = 4;
    public final static int ASD_BACKLIT = 6;
    public final static int ASD_PORTRAIT = 2;
    public final static int ASD_PORTRAIT_BACKLIT = 7;
    public final static int ASD_PORTRAIT_NIGHT = 5;
    public final static int ASD_BEACH = 9;
    public final static int ASD_SNOW = 10;
    public final static int ASD_TEXT = 12;
    public final static int ASD_GOURMET = 19;
    public final static int ASD_BLUESKY = 21;
    public final static int ASD_SAKURA = 24;
    public final static int ASD_MAPLE = 25;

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
        // native_init must come after loadLibrary, because a native method links only once its
        // library is loaded.
        System.loadLibrary("arcsoftcamera");
        native_init();
    }

    public ArcSoftASD() {
        native_setup();
    }

    public native int MMemMgrCreate(long MemorySize) throws IllegalStateException;

    public native void MMemMgrDestroy(int hMemMgr) throws IllegalStateException;

}
