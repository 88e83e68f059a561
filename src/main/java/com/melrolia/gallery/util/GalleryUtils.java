/*
 * Static helpers that ask the package manager whether some app can edit a MIME type or provide the
 * cloud service, and that format a count of seconds as minutes and seconds or as hours, minutes
 * and seconds.
 */
package com.melrolia.gallery.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.melrolia.gallery.R;
import com.melrolia.gallery.app.Gallery;

public class GalleryUtils {

    public static boolean isEditorAvailable(Context context, String mimeType) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_EDIT).setType(mimeType);
        return !pm.queryIntentActivities(intent, 0).isEmpty();
    }

    // Returns a (localized) string for the given duration (in seconds).
    public static String formatDuration(final Context context, int duration) {
        // 3725 seconds gives h=1, m=2, s=5 and the hours format; 125 gives h=0, so the
        // minutes-and-seconds format is used with 2 and 5.
        int h = duration / 3600;
        int m = (duration - h * 3600) / 60;
        int s = duration - (h * 3600 + m * 60);
        if (h == 0) {
            return String.format(context.getString(R.string.details_ms), m, s);
        }
        return String.format(context.getString(R.string.details_hms), h, m, s);
    }

    /** True when the cloud agent's service resolves (looked up through the running Gallery). */
    public static boolean checkCloudEngineExist() {
        Context context = Gallery.sContext;
        // Without a context set by Gallery the check can't run and reports false.
        if (context == null) return false;
        Intent intent = new Intent("com.melrolia.cloudagent.service.ICloudService");
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }
}
