package com.melrolia.gallery.app;

import android.view.View;

/** The controls shown over a playing video. */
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

    void setListener(Listener listener);

    void setCanReplay(boolean canReplay);

    /** The view to add to the player's root. */
    View getView();

    void show();

    void hide();

    void showPlaying();

    void showPaused();

    void showEnded();

    void showLoading();

    void showErrorMessage(String message);

    void setTimes(int currentTime, int totalTime, int trimStartTime, int trimEndTime);
}
