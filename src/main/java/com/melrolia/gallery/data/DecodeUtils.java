package com.melrolia.gallery.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.util.Log;

import com.melrolia.gallery.util.ThreadPool.JobContext;

/** Decoding for the jobs of media items. */
public class DecodeUtils {
    private static final String TAG = "DecodeUtils";

    /** A decoder for parts of the image, or null if the file can't be read or the job ended. */
    public static BitmapRegionDecoder createBitmapRegionDecoder(
            JobContext jc, String filePath, boolean shareable) {
        if (jc.isCancelled()) return null;
        try {
            return BitmapRegionDecoder.newInstance(filePath, shareable);
        } catch (Throwable t) {
            Log.w(TAG, "cannot make a region decoder for " + filePath, t);
            return null;
        }
    }

    /**
     * Decodes the file scaled so that its longer side is at most targetSize; null if it can't be
     * decoded or the job was cancelled.
     */
    public static Bitmap decodeThumbnail(JobContext jc, String filePath, int targetSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (jc.isCancelled() || options.outWidth <= 0 || options.outHeight <= 0) return null;

        int longSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (longSide / (sampleSize * 2) >= targetSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null || jc.isCancelled()) return null;

        float scale = (float) targetSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1f) {
            int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }
}
