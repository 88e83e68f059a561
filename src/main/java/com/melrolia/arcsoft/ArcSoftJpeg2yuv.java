package com.melrolia.arcsoft;

public class ArcSoftJpeg2yuv {
    public ArcSoftJpeg2yuv() {

    }

    /**
     * @brief decoding jpeg to yuv
     * @param inputData
     *            - The jpeg data to decode.
     * @return The decoded yuv data.
     */
    public native byte[] jpeg2yuv(int width, int height, int outputformat, byte[] inputData)
            throws IllegalStateException;


    static {
        // This only loads the library. The class has no native_init, native_setup or native
        // context, so it has nothing to finalize.
        System.loadLibrary("arcsoftcamera");
    }

}
