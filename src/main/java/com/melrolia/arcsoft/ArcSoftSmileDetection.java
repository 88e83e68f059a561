/*
 * Java side of a native smile detection engine: every working method is native, and the constants
 * are values passed to or returned by those methods. Loading the class loads the "arcsoftcamera"
 * library and runs native_init once. Each new instance then runs native_setup, and finalization
 * runs native_finalize. The engine and memory-manager methods share an int handle: MMemMgrCreate
 * returns it, and ASSD_InitSmileEngine and MMemMgrDestroy take it.
 */
package com.melrolia.arcsoft;

public class ArcSoftSmileDetection {
    public static final int ASSD_DISABLE = 0;
    public static final int ASSD_ENABLE = 1;
    /**
     * Shares the value 1 with ASSD_ENABLE and ASSD_FOC_0, so these constants only make sense
     * within their own group.
     */
    public static final int ASSD_CALLBACK_USER_ABORT = 1;
    /**
     * The orientation codes are not in angle order: 1 to 4 cover 0, 90, 270 and 180, and 5 to 12
     * cover the 30-degree steps.
     */
    public static final int ASSD_FOC_0 = 1;
    public static final int ASSD_FOC_90 = 2;
    public static final int ASSD_FOC_270 = 3;
    public static final int ASSD_FOC_180 = 4;
    public static final int ASSD_FOC_30 = 5;
    public static final int ASSD_FOC_60 = 6;
    public static final int ASSD_FOC_120 = 7;
    public static final int ASSD_FOC_150 = 8;
    public static final int ASSD_FOC_210 = 9;
    public static final int ASSD_FOC_240 = 10;
    public static final int ASSD_FOC_300 = 11;
    public static final int ASSD_FOC_330 = 12;
    public static final int ASSD_SENSELEVEL0 = 0;
    public static final int ASSD_SENSELEVEL1 = 1;
    public static final int ASSD_SENSELEVEL2 = 2;
    public static final int ASSD_SENSELEVEL3 = 3;
    public static final int ASSD_SENSELEVEL4 = 4;
    public static final int MERR_CONFIG_MISMATCH = 32768;
    public static final int MERR_ENGINE_NONZERO = 36864;
    public static final int MERR_FACE_TOOSMALL = 28672;
    /**
     * Not read or written by any Java code in this class.
     */
    private int mNativeContext;

    private static native void native_init();

    private final native void native_finalize();

    private native void native_setup();

    public native long ASSD_GetFaceNumber() throws IllegalStateException;

    public native long ASSD_GetFlagArray(long index) throws IllegalStateException;

    public native long ASSD_GetSmileNumber() throws IllegalStateException;

    public native long[] ASSD_GetSmileRectArray(long index) throws IllegalStateException;

    /**
     * Takes the same int handle type that MMemMgrCreate returns and MMemMgrDestroy accepts.
     */
    public native int ASSD_InitSmileEngine(int memMgr) throws IllegalStateException;

    public native int ASSD_SetFaceInput(long[] faceRects, long[] faceOrients, long faceCount) throws IllegalStateException;

    public native int ASSD_SetInputImage(int format, int width, int height, int pitch0, int pitch1, int pitch2, int offset, byte[] data, int dataLength, int path, int bPrvWndPatch);

    public native int ASSD_SetInputImageJpeg(int format, int width, int height, int pitch0, int pitch1, int pitch2, int offset, byte[] data, int dataLength, int path, int bPrvWndPatch);

    public native int ASSD_SmileDetect(int mode, int level) throws IllegalStateException;

    public native int ASSD_SmileDetect_STATICIMG(int mode, int level) throws IllegalStateException;

    public native int ASSD_UninitSmileEngine() throws IllegalStateException;

    public native int MMemMgrCreate(long size) throws IllegalStateException;

    public native void MMemMgrDestroy(int memMgr) throws IllegalStateException;

    /**
     * Runs per instance, after the static block has already loaded the library and called
     * native_init.
     */
    public ArcSoftSmileDetection() {
        native_setup();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            native_finalize();
        } finally {
            super.finalize();
        }
    }

    static {
        // Runs once, when the class is initialized and before any constructor, so the natives are
        // bound before native_setup runs. If the library cannot be loaded, loadLibrary throws and
        // class initialization fails.
        System.loadLibrary("arcsoftcamera");
        native_init();
    }
}
