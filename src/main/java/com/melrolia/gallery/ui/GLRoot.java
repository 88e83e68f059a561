package com.melrolia.gallery.ui;

/** What holds the GLView tree of a window: lays it out, renders it and hands it touch events. */
public interface GLRoot {

    /** What would turn the content with the display; the pages only ever clear it (null). */
    public interface OrientationSource {
    }

    public void setContentPane(GLView content);

    public void requestRender();

    public void requestLayoutContentPane();

    /** Held while the tree is laid out, rendered or touched, and by a SynchronizedHandler. */
    public void lockRenderThread();

    public void unlockRenderThread();

    public void setOrientationSource(OrientationSource source);
}
