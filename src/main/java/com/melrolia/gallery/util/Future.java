/*
 * Declares a cancellable result handle with blocking waits and get variants bounded by a timeout.
 */
package com.melrolia.gallery.util;

public interface Future<T> {
    public void cancel();
    public boolean isCancelled();
    public boolean isDone();
    public T get();
    public void waitDone();
    public T get(int timeoutInMicroseconds);
    public void waitDone(int timeoutInMicroseconds);
}
