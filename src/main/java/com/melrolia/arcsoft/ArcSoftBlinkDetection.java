/*
 * Declares native methods of the arcsoftcamera library along with orientation and error constants,
 * and Java adds only lifecycle wiring. Faces go in as a long array, a parallel orientation array
 * and a count. Results come back one index at a time: a long array per eye index and a single long
 * per flag index. The static block loads the library before native_init, native_setup runs on each
 * construction and native_finalize on finalization.
 */
package com.melrolia.arcsoft;

public class ArcSoftBlinkDetection {
    /**
     * Codes are not in angle order: 0° is 1, 90° is 2, 270° is 3 and 180° is 4, then 30° steps
     * from 30° (5) to 330° (12) skip the right angles, so no arithmetic turns an angle into its
     * code.
     */
    public final static int ASBD_FOC_0 = 1;
    public final static int ASBD_FOC_90 = 2;
    public final static int ASBD_FOC_270 = 3;
    public final static int ASBD_FOC_180 = 4;
    public final static int ASBD_FOC_30 = 5;
    public final static int ASBD_FOC_60 = 6;
    public final static int ASBD_FOC_120 = 7;
    public final static int ASBD_FOC_150 = 8;
    public final static int ASBD_FOC_210 = 9;
    public final static int ASBD_FOC_240 = 10;
    public final static int ASBD_FOC_300 = 11;
    public final static int ASBD_FOC_330 = 12;

    public final static int ASBD_CALLBACK_USER_ABORT = 1;
    /**
     * In hex these are 0x9000 and 0x7000.
     */
    public final static int MERR_ENGINE_NONZERO = 36864;
    public final static int MERR_FACE_TOOSMALL = 28672;

    // private variable for native context
    private int mNativeContext;

    // //////////////////////////////////////////////blinkDetection start
    public native int ASBD_InitBlinkEngine(int hMemMgr) throws IllegalStateException;

    public native int ASBD_UninitBlinkEngine() throws IllegalStateException;

    public native long[] ASBD_GetEyeRectArray(long eyeIndex) throws IllegalStateException;

    public native long ASBD_GetEyeNumber() throws IllegalStateException;

    public native long ASBD_GetFaceNumber() throws IllegalStateException;

    public native long ASBD_GetFlagArray(long index) throws IllegalStateException;

    public native int ASBD_SetFaceInput(long[] FaceList, long[] FaceOrient, long FaceNumber)
            throws IllegalStateException;

    public native int ASBD_BlinkDetect(int hMemMgr, int iBlinkCallbackProc)
            throws IllegalStateException;

    public native int ASBD_SetInputImage(int format, int i4Width, int i4Height,
            int CropX, int CropY, int CropWidth, int CropHeight, byte[] pImgBuf,
            int i4ImgBufWDiv4, int path, int bPrvWndPatch);

    public native int ASBD_SetInputImageJpeg(int format, int i4Width, int i4Height,
            int CropX, int CropY, int CropWidth, int CropHeight, byte[] pImgBuf,
            int i4ImgBufWDiv4, int path, int bPrvWndPatch);

    // //////////////////////////////////////////////blinkDetection end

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

    public ArcSoftBlinkDetection() {
        native_setup();
    }

}
