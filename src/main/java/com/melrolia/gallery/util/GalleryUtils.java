package com.melrolia.gallery.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.melrolia.gallery.R;

public class GalleryUtils {

    public static boolean isEditorAvailable(Context context, String mimeType) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_EDIT).setType(mimeType);
        return !pm.queryIntentActivities(intent, 0).isEmpty();
    }

    // Returns a (localized) string for the given duration (in seconds).
    public static String formatDuration(final Context context, int duration) {
        int h = duration / 3600;
        int m = (duration - h * 3600) / 60;
        int s = duration - (h * 3600 + m * 60);
        if (h == 0) {
            return String.format(context.getString(R.string.details_ms), m, s);
        }
        return String.format(context.getString(R.string.details_hms), h, m, s);
    }
}
