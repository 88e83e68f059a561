package com.melrolia.gallery.data;

/**
 * A camera or player connected over USB (MTP), seen as a set of the objects on it. No source
 * lists such devices on this host, so none is made.
 */
public class MtpDevice extends MediaSet {
    private final String mName;

    public MtpDevice(Path path, String name) {
        super(path, nextVersionNumber());
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public long reload() {
        return mDataVersion;
    }
}
