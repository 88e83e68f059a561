/*
 * Flags, fixed when the class loads, telling whether the running platform level offers the
 * stable-layout and hide-navigation system UI flags.
 */
package com.melrolia.gallery.common;

import android.os.Build;

/** Which platform APIs this device has. */
public class ApiHelper {
    public static final boolean HAS_VIEW_SYSTEM_UI_FLAG_LAYOUT_STABLE =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    public static final boolean HAS_VIEW_SYSTEM_UI_FLAG_HIDE_NAVIGATION =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
}
