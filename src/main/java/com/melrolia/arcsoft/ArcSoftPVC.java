/*
 * Declares native methods of the arcsoftcamera library that take frames by FrameIdx, select and
 * stitch them, and return direction, offset, angle and output image data, along with status codes.
 * A work buffer is created and destroyed through separate native calls. The Java side adds only
 * lifecycle wiring: it loads the library and calls native_init in the static block, native_setup
 * in the constructor and native_finalize on finalization.
 */
package com.melrolia.arcsoft;

/**
 * @brief 全景视频制作函数
 * 
 */
public class ArcSoftPVC {
	/**
	 * 0x7000 is 28672, so the APVC_ERR_ codes below run from 28673 to 28680.
	 */
	public final static long APVC_MERR_BASE = 0x7000;
	/**
	 * The general codes run 1 to 4: MERR_UNKNOWN is 1, MERR_INVALID_PARAM 2, MERR_UNSUPPORTED 3
	 * and MERR_NO_MEMORY 4.
	 */
	public static final long MERR_BASIC_BASE = 1;
	public static final long MERR_UNKNOWN = MERR_BASIC_BASE; /* 未知的错误 */
	public static final long MERR_INVALID_PARAM = (MERR_BASIC_BASE + 1); /*无效的参数*/
	public static final long MERR_UNSUPPORTED = (MERR_BASIC_BASE + 2); /* 不支持的函数 */
	public static final long MERR_NO_MEMORY = (MERR_BASIC_BASE + 3); /* 动态内存分配失败 */

	/*滴答相机相关错误*/
	public static final long APVC_ERR_TRACE_DIRECTION = (APVC_MERR_BASE + 1); /*滴答相机的行进方向不对*/
	public static final long APVC_ERR_TRACE_NO_FEATURE = (APVC_MERR_BASE + 2); /*滴答相机的行进无拼接特征*/
	public static final long APVC_ERR_TRACE_INTERFERENCE = (APVC_MERR_BASE + 3); /*滴答相机的拍摄队列被插入拍摄对象*/
	/*普通模式相关错误*/
	public static final long APVC_ERR_STITCH_DIRECTION = (APVC_MERR_BASE + 4); /*普通模式行进方向不对*/
	/**
	 * These run 28677 to 28680, with the three angle codes last in ascending order of the angle in
	 * their names.
	 */
	public static final long APVC_ERR_RESULT_ONLY_ONE_FRAME = (APVC_MERR_BASE + 5); /*普通模式合成出的画面只有一帧*/
	public static final long APVC_ERR_RESULT_LESS_120DEGREE = (APVC_MERR_BASE + 6); /*普通模式合成出的画面小于一版全景照片视角度数*/
	public static final long APVC_ERR_RESULT_LESS_180DEGREE = (APVC_MERR_BASE + 7); /*普通模式合成出的画面小于半周全景视角*/
	public static final long APVC_ERR_RESULT_LESS_360DEGREE = (APVC_MERR_BASE + 8); /*普通模式合成出的画面小于一周全景视角*/

	// private variable for native context
	private int mNativeContext;

	/**
	 * MaxFrameCount is a long, while the FrameIdx given to the image setters is an int.
	 */
	public native long APVC_Init(long InitWidth, long InitHeight, long InitMode, long MaxFrameCount, long dwReserved);

	public native long APVC_UnInit() throws IllegalStateException;

	public native int APVC_SetInputImage(int format, int i4Width, int i4Height, int CropX, int CropY, int CropWidth, int CropHeight, byte[] pImgBuf, int i4ImgBufWDiv4, int path, int bPrvWndPatch, int FrameIdx);

	public native int APVC_SetInputImageJpeg(int format, int i4Width, int i4Height, int CropX, int CropY, int CropWidth, int CropHeight, byte[] pImgBuf, int i4ImgBufWDiv4, int path, int bPrvWndPatch, int FrameIdx);

	public native long APVC_SelectFrames() throws IllegalStateException;

	public native long[] APVC_GetDirInfo() throws IllegalStateException;

	public native long[] APVC_GetFrameOffset() throws IllegalStateException;

	public native long APVC_GetAngle() throws IllegalStateException;

	public native long APVC_Stitch() throws IllegalStateException;

	/**
	 * Returns int, not the long used for status by the APVC_ methods.
	 */
	public native int CreateWorkBuffer(long workWidth, long workHeight, long WorkFortmat, long FrameCount) throws IllegalStateException;

	public native void DestroyWorkBuffer() throws IllegalStateException;

	public native long[] APVC_GetOutputAttribData() throws IllegalStateException;

	public native long[] APVC_GetOutputPi32PitchData() throws IllegalStateException;

	public native byte[] APVC_GetOutputPpu8PlaneData() throws IllegalStateException;

	public native long APVC_GetSelectedFrameCount() throws IllegalStateException;

	private native void native_setup();

	private native final void native_finalize();

	private static native void native_init();
	/**
	 * native_finalize runs ahead of super.finalize, and the finally block still runs
	 * super.finalize if the native call throws.
	 */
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

	public ArcSoftPVC() {
		native_setup();
	}

}
