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
 * gives it (Robolectric's answers only null there): getConfiguration() returns the current
 * configuration, as the system does; every other call answers null, 0 or false.
 * Registered for all tests through robolectric.properties ("shadows").
 */
@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowSystemActivityManager {
    private static final IActivityManager sService = (IActivityManager) Proxy.newProxyInstance(
            IActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
            (proxy, method, args) -> {
                if (method.getName().equals("getConfiguration")) {
                    return new Configuration(
                            RuntimeEnvironment.getApplication().getResources().getConfiguration());
                }
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == long.class) return 0L;
                if (type == float.class) return 0f;
                if (type == double.class) return 0d;
                if (type.isPrimitive() && type != void.class) return 0;
                return null;
            });

    @Implementation
    protected static IActivityManager getDefault() {
        return sService;
    }
}
