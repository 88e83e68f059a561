package com.melrolia.gallery.ui;

/** Told when the user starts and ends touching a view, and of each tap or scroll on it. */
public interface UserInteractionListener {
    public void onUserInteractionBegin();

    public void onUserInteractionEnd();

    public void onUserInteraction();
}
