package com.mediatek.transcode;

/**
 * A video transcoder.
 *
 * @hide
 */
public final class VideoTranscode {
    static {
        // Every method below is native, so this library must be loaded before any of them runs.
        // Loading it here ties the load to class initialization. If the library cannot be found,
        // initialization fails with UnsatisfiedLinkError and the class cannot be used at all.
        System.loadLibrary("jtranscode");
    }

    /** No error */
    public static final int NO_ERROR = 0;
    /** Video not supported. */
    public static final int ERROR_UNSUPPORTED_VIDEO = 0x80000000;
    /** Transcode fail */
    public static final int ERROR_TRANSCODE_FAIL = 0x80000001;

    private static final String TAG = "TRANSCODER_JNI";

    /**
     * The class holds only static members and native entry points, so no instance is ever needed.
     * The private constructor keeps callers from creating one.
     */
    private VideoTranscode() {
    }

    /**
     * Initialize transcode engine.
     */
    public static native long/*TRANS_HANDLE*/ init();

    /**
     * De-init transcode engine.
     * @param handle [IN] transcode engine handle
     */
    public static native void deinit(long/*TRANS_HANDLE*/ handle);

    /**
     * Transcode video.
     * @param handle     [IN] transcode engine handle
     * @param filePath   [IN] input file path
     * @param outPath    [IN] output file path
     * @param startMs    [IN] start transcode time
     * @param endMs      [IN] end transcode time
     * @param outBitrate [IN] bitrate for output video file
     * @param frameRate  [IN] frame rate for output video file
     * @return int       [OUT] transcode result
     */
    public static native int transcode(long/*TRANS_HANDLE*/ handle, String filePath,
                               String outPath, long startMs, long endMs,
                               long outBitrate, long frameRate);
    /**
     * Transcode video.
     * @param handle           [IN] transcode engine handle
     * @param filePath         [IN] input file path
     * @param outPath          [IN] output file path
     * @param startMs          [IN] start transcode time
     * @param endMs            [IN] end transcode time
     * @param outBitrate       [IN] bitrate for output video file
     * @param frameRate        [IN] frame rate for output video file
     * @param frameBufferWidth [IN] decoder frame buffer width
     * @param frameBufferHeight[IN] decoder frame buffer height
     * @return int             [OUT] transcode result
     */
    public static native int transcodeAdv(long/*TRANS_HANDLE*/ handle, String filePath,
                               String outPath, long startMs, long endMs,
                               long outBitrate, long frameRate,
                               long frameBufferWidth, long frameBufferHeight);

    /**
     * Get transcode progress.
     * @param handle [IN] transcode engine handle
     * @return int   [OUT] transcode progress
     */
    public static native int getProgress(long/*TRANS_HANDLE*/ handle);

    /**
     * Cancel transcode.
     * @param handle     [IN] transcode engine handle
     */
    public static native void cancel(long/*TRANS_HANDLE*/ handle);
}
