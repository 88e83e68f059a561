/*
 * Mutable box that holds one reference, read with get and replaced with set.
 */
package com.melrolia.gallery.util;

public class Holder<T> {
    private T mObject;

    public void set(T object) {
        mObject = object;
    }

    public T get() {
        return mObject;
    }
}
