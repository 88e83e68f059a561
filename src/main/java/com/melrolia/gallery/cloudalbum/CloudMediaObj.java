/*
 * Declares the thumbnail-refresh requests that cloud media objects such as CloudImage answer.
 */
package com.melrolia.gallery.cloudalbum;

public interface CloudMediaObj {
    public boolean requestThumbnail();

    public boolean requestCoverThumbnail();
}
