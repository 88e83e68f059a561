package com.melrolia.gallery.stubs;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.res.Configuration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * Stands in for the phone's activity manager service as ActivityManagerNative.getDefault()
 * gives it (Robolectric's answers only null there): getConfiguration(), the one call the app
 * makes on it, returns the current configuration, as the system does.
 * Registered for all tests through robolectric.properties ("shadows").
 */
@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowSystemActivityManager {
    private static final IActivityManager sService = (IActivityManager) Proxy.newProxyInstance(
            IActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
            (proxy, method, args) -> {
                if (!method.getName().equals("getConfiguration")) {
                    throw new UnsupportedOperationException(method.getName());
                }
                return new Configuration(
                        RuntimeEnvironment.getApplication().getResources().getConfiguration());
            });

    @Implementation
    protected static IActivityManager getDefault() {
        return sService;
    }
}
