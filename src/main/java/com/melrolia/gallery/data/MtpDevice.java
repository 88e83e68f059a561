package com.melrolia.gallery.data;

/**
 * A camera or player connected over USB (MTP), seen as a set of the objects on it. No source
 * lists such devices on this host, so none is made.
 */
public abstract class MtpDevice extends MediaSet {
    public MtpDevice(Path path, long version) {
        super(path, version);
    }
}
