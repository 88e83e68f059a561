package com.melrolia.gallery.ui;

/** What holds the GLView tree of a window: lays it out, renders it and hands it touch events. */
public interface GLRoot {

    /** Tells by how many degrees (0, 90, 180 or 270) the content is turned against the display. */
    public interface OrientationSource {
        public int getDisplayRotation();
    }

    public void setContentPane(GLView content);

    public void requestRender();

    public void requestLayoutContentPane();

    /** Held while the tree is laid out, rendered or touched, and by a SynchronizedHandler. */
    public void lockRenderThread();

    public void unlockRenderThread();

    public void setOrientationSource(OrientationSource source);
}
