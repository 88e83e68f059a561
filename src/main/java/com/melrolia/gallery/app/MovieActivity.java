/*
 * Hosts a MoviePlayer built on the movie_view layout. The player gets the intent's data uri and a
 * start position taken from an extra, which is -1 when the extra is missing. Lifecycle,
 * saved-state and key events are forwarded to the player. The options menu toggles subtitle
 * visibility, opens the speed bar, and switches between single and repeat play. The player's
 * completion callback finishes the activity unless repeat is on. Subtitle text reaches onSubtitle
 * once setSubtitleListener has registered the activity with the player.
 */
package com.melrolia.gallery.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanlaza.NexSubtitle;
import com.melrolia.gallery.R;

/**
 * Plays the video of an ACTION_VIEW intent, or the one the floating window hands back with
 * its position, in a MoviePlayer, and shows its subtitles.
 */
public class MovieActivity extends Activity implements NexSubtitle.IListener {
    private static final String VIDEO_PLAY_POSITION = "video_play_position";

    /**
     * Static switches read by onPrepareOptionsMenu to decide which menu items are shown.
     */
    public static boolean isSupportSubtitle = true;
    public static boolean isSupportSpeedControl = true;

    private MoviePlayer mPlayer;
    private TextView mSubtitleView;
    private boolean mShowSubtitle = true;
    /**
     * Passed to the player at construction, read by onCompletion, and flipped by the play mode
     * item, which also pushes it to the player through setPlayMode.
     */
    private boolean mCanReplay = false;

    /** The operator build (live streams without pause in the floating window); not this one. */
    public static boolean isSupportCMCC() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_view);
        View rootView = findViewById(R.id.movie_view_root);
        mSubtitleView = (TextView) findViewById(R.id.subtitle);
        Intent intent = getIntent();
        // mCanReplay is still false at this point, so the player always starts in single-play
        // mode.
        mPlayer = new MoviePlayer(rootView, this, intent.getData(), savedInstanceState,
                mCanReplay, intent.getIntExtra(VIDEO_PLAY_POSITION, -1)) {
            @Override
            public void onCompletion() {
                // Reads the field at completion time, so a mode chosen during playback applies.
                if (!mCanReplay) {
                    finish();
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.movie, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The subtitle item needs both the static switch and a subtitle that the player reports as
        // present.
        menu.findItem(R.id.action_subtitle)
                .setVisible(isSupportSubtitle && mPlayer.isExistSubtitle());
        menu.findItem(R.id.action_audio_speed_control).setVisible(isSupportSpeedControl);
        menu.findItem(R.id.action_play_mode)
                .setTitle(mCanReplay ? R.string.play_mode_repeat : R.string.play_mode_single);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_subtitle:
                mShowSubtitle = !mShowSubtitle;
                // INVISIBLE keeps the view's space in the layout, so hiding the subtitle does not
                // move the views around it.
                mSubtitleView.setVisibility(mShowSubtitle ? View.VISIBLE : View.INVISIBLE);
                return true;
            case R.id.action_audio_speed_control:
                mPlayer.initSpeedControlBar();
                return true;
            case R.id.action_play_mode:
                mCanReplay = !mCanReplay;
                mPlayer.setPlayMode(mCanReplay);
                // Rebuilding the menu lets onPrepareOptionsMenu show the title for the new mode.
                invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Hands this activity to the player as the listener of its subtitle. */
    public void setSubtitleListener() {
        mPlayer.setSubtitleListener(this);
    }

    @Override
    public void onSubtitle(NexSubtitle subtitle) {
        mSubtitleView.setText(subtitle.getText());
    }

    public void clearSubtitle() {
        mSubtitleView.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        mPlayer.onResume();
    }

    @Override
    public void onPause() {
        mPlayer.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mPlayer.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mPlayer.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the player does not consume fall through to the activity's default handling.
        return mPlayer.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mPlayer.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }
}
