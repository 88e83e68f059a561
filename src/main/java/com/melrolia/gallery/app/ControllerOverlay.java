package com.melrolia.gallery.app;

/** The controls shown over a playing video; their Listener is the player. */
public interface ControllerOverlay {

    interface Listener {
        void onPlayPause();
        void onSeekStart();
        void onSeekMove(int time);
        void onSeekEnd(int time, int trimStartTime, int trimEndTime);
        void onShown();
        void onHidden();
        void onReplay();
        void onPlayPrevious();
        void onPlayNext();
        void onScale(boolean full);
        void showWindowView();
        void finishMovieActivity();
    }
}
