/*
 * Callback interface that is handed the Future it is notified about.
 */
package com.melrolia.gallery.util;

public interface FutureListener<T> {
    public void onFutureDone(Future<T> future);
}
