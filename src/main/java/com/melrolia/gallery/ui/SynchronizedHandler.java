package com.melrolia.gallery.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** A main-thread Handler whose messages run while the GLRoot's render lock is held. */
public class SynchronizedHandler extends Handler {
    private final GLRoot mRoot;

    public SynchronizedHandler(GLRoot root) {
        super(Looper.getMainLooper());
        mRoot = root;
    }

    @Override
    public void dispatchMessage(Message message) {
        mRoot.lockRenderThread();
        try {
            super.dispatchMessage(message);
        } finally {
            mRoot.unlockRenderThread();
        }
    }
}
