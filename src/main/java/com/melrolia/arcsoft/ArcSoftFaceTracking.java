package com.melrolia.arcsoft;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ArcSoftFaceTracking {

	/**
	 * These codes are long, matching the long parameters of the AFT calls.
	 */
	public final static long AFT_FOC_0 = 1;
	public final static long AFT_FOC_90 = 2;
	public final static long AFT_FOC_270 = 3;
	public final static long AFT_FOC_180 = 4;
	public final static long AFT_OPF_EQUAL = 1;
	public final static long AFT_OPF_0_HIGHER = 2;
	public final static long AFT_OPF_0_ONLY = 3;
	public final static long AFT_OPF_90_ONLY = 4;
	public final static long AFT_OPF_270_ONLY = 5;
	public final static long AFT_OPF_180_ONLY = 6;
	public final static long AFT_OPF_EQUAL_EXT = 7;
	public final static long AFT_OPF_0_HIGHER_EXT = 8;
	public final static long AFT_OPF_USER_DEFINED = 9;
	public final static long AFT_FOP_SIMILARITY = 0;
	public final static long AFT_FOP_CENTER = 1;
	public final static long AFT_FOP_SIZE = 2;

	public native int AFT_EnableFaceTracking(long OnOffFlag)
			throws IllegalStateException;

	public native long[] AFT_GetFaceRect(long initOffset)
			throws IllegalStateException;
	
	private Listener listener;
	private Handler handler;
	private Thread detectThread;
	
	/**
	 * This runs on the handler's thread. The null check drops results that arrive after
	 * AFT_UninitialFaceEngine has cleared the listener.
	 */
	public void onFaceTracked(int result) {
		Log.i("ArcSoftFaceTracking", "JK: (1)");
		if (listener != null) {
			listener.onFaceTracked(result);
		}
	}
	public interface Listener {
		public void onFaceTracked(int result);
	}
	
	/**
	 * Must be called on a thread with a Looper. new Handler() with no arguments binds to the
	 * calling thread's Looper and throws RuntimeException if that thread has none. Each call
	 * replaces the handler; messages already sent to the old one still reach this object's
	 * onFaceTracked.
	 */
	public void setListener(Listener listener) {
		Log.i("ArcSoftFaceTracking", "JK: (2)");
		this.listener = listener;
		// results of the detection thread are delivered on the thread that set the listener
		handler = new Handler() {
			public void handleMessage(Message msg) {
				onFaceTracked(msg.arg1);
			};
		};
	}
	
	/**
	 * Returns 0 at once, not the detection result; the result arrives later as msg.arg1 through
	 * onFaceTracked. setListener must run first because handler is only assigned there; otherwise
	 * the worker thread throws NullPointerException. Each call starts its own thread, which first
	 * waits for the thread of the call before it, so detections run one at a time, in call order.
	 */
	public synchronized int AFT_FaceFeatureDetect_NonBlocking(final int hMemMgr, final long iOrient, final int fnGetPartialFaceRes, final int pGetPartialFaceResParam, final int fnTimeOut, final int pTimeOutParam){
		Log.i("ArcSoftFaceTracking", "JK: (3)");
		
		final Thread previous = detectThread;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				joinDetectThread(previous);
				int ret = AFT_FaceFeatureDetect(hMemMgr, iOrient, fnGetPartialFaceRes, pGetPartialFaceResParam, fnTimeOut, pTimeOutParam);
				Message msg = new Message();
				msg.arg1 = ret;
				handler.sendMessage(msg);
			}
		});
		detectThread = t;
		t.start();
		return 0;
	}

	private static void joinDetectThread(Thread thread) {
		try {
			if (thread != null) {
				thread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public native int AFT_SetInputImage(int format, int i4Width,
			int i4Height, int CropX, int CropY, int CropWidth, int CropHeight,
			byte[] pImgBuf, int i4ImgBufWDiv4, int path, int bPrvWndPatch);

	public native int AFT_SetInputImageJpeg(int format, int i4Width,
			int i4Height, int CropX, int CropY, int CropWidth, int CropHeight,
			byte[] pImgBuf, int i4ImgBufWDiv4, int path, int bPrvWndPatch);

	public native int AFT_FaceFeatureDetect(int hMemMgr, long iOrient, int fnGetPartialFaceRes, int pGetPartialFaceResParam, int fnTimeOut, int pTimeOutParam)
			throws IllegalStateException;
	public native long AFT_GetFaceOrient()
			throws IllegalStateException;
	public native long AFT_GetNumberOfFaces()
			throws IllegalStateException;
	
	public native int AFT_InitialFaceEngine(int hMemMgr, long OrientPriority, long Scale, long MaxFace) throws IllegalStateException;
	/**
	 * The listener is cleared, and the native teardown waits for the detection threads still in
	 * flight, which finish silently.
	 */
	public synchronized int AFT_UninitialFaceEngine(int hMemMgr) {
		listener = null;
		joinDetectThread(detectThread);
		return AFT_UninitialFaceEngine2(hMemMgr);
	}
	public native int AFT_UninitialFaceEngine2(int hMemMgr) throws IllegalStateException;
	
	public native int AFT_TuneRectangleStability(long Stability) throws IllegalStateException;
	public native int AFT_SetFaceOutPriority(long Priority) throws IllegalStateException;
	public native int AFT_SetTrackingFrameNumber(long FrameNumber) throws IllegalStateException;
	
	public native int MMemMgrCreate(long MemorySize) throws IllegalStateException;

	public native void MMemMgrDestroy(int hMemMgr) throws IllegalStateException;
	
	
	
    // private variable for native context
    private int mNativeContext;

    private native void native_setup();

    private native final void native_finalize();

    private static native void native_init();

    /**
     * super.finalize runs even if native_finalize throws.
     */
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

    public ArcSoftFaceTracking() {
        native_setup();
    }
    
}
