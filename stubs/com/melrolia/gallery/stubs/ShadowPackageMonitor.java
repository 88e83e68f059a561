package com.melrolia.gallery.stubs;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import com.android.internal.content.PackageMonitor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone's package manager service as a PackageMonitor registers with it
 * (ShareActionProvider's chooser model does): Robolectric's package manager has no
 * registerPackageMonitorCallback. The monitor is registered with its context and handler; no
 * package changes on this host, so nothing is ever reported to it. Named in robolectric.properties.
 */
@Implements(value = PackageMonitor.class, isInAndroidSdk = false)
public class ShadowPackageMonitor {
    @RealObject
    private PackageMonitor mRealMonitor;

    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
        if (mRealMonitor.getRegisteredHandler() != null) {
            throw new IllegalStateException("Already registered");
        }
        ReflectionHelpers.setField(mRealMonitor, "mRegisteredContext", context);
        ReflectionHelpers.setField(mRealMonitor, "mRegisteredHandler", handler);
    }
}
