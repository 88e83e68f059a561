/*
 * Robolectric tests that open MovieActivity through ACTION_VIEW intents on a landscape 800x480 dp
 * screen and check playback, bookmarks, subtitles, next-video, the floating window and error
 * handling. setUp registers three empty video files in two folders with different modification
 * times. It gives the shadow media player a 10-second duration for the uris the player may open,
 * and makes async tasks run inline. Tests start the activity with open(), reach the VideoView and
 * the overlay, then drive them by clicks, synthetic touches and idleFor, which advances the paused
 * main looper's clock. WindowView.mWindowView is static and outlives a test, so tearDown dismisses
 * and clears it.
 */
package com.melrolia.gallery.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.melrolia.gallery.R;
import com.melrolia.gallery.stubs.MediaStoreStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MovieActivityTest {
    /**
     * Clip length in milliseconds for every registered data source; seek and end checks are
     * derived from it, so half of it is 5000.
     */
    private static final int DURATION = 10000;

    /**
     * Gives each test a fresh folder tree that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private Context mContext;
    private File mClipA;
    private File mClipB;
    /**
     * Content uri returned by importFile for clip a; the clip files themselves back the file uris
     * used by next-video.
     */
    private Uri mVideoA;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Installed before any importFile call in this setup.
        MediaStoreStub.install();
        File dir = mTmp.newFolder("Movies");
        mClipA = new File(dir, "a.mp4");
        mClipB = new File(dir, "b.mp4");
        // Newest first: a, then b; c is in another folder.
        mVideoA = addVideo(mClipA, 300000);
        addVideo(mClipB, 200000);
        addVideo(new File(mTmp.newFolder("Other"), "c.mp4"), 400000);
        // The content uri of a and the file uris of a and b all get MediaInfo, because the player
        // is handed one form or the other depending on how the clip was reached; the second
        // MediaInfo argument is a preparation delay of 0 ms.
        for (Uri uri : new Uri[] {mVideoA, Uri.fromFile(mClipA), Uri.fromFile(mClipB)}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext, uri),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        // The subtitle check runs at once instead of on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // A window left from an earlier test would still be showing here, so it is dismissed and
        // the static is reset.
        if (WindowView.mWindowView != null) {
            WindowView.mWindowView.dismiss();
            WindowView.mWindowView = null;
        }
    }

    /**
     * Creates an empty file, stamps its modification time in milliseconds, and imports it; the
     * stamps set the order, 300000 for a before 200000 for b.
     */
    private Uri addVideo(File file, long time) throws Exception {
        file.createNewFile();
        file.setLastModified(time);
        return MediaStoreStub.importFile(mContext, file);
    }

    /**
     * Runs every main-looper message that comes due within the next ms milliseconds of the paused
     * clock.
     */
    private static void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the activity that ACTION_VIEW of the video resolves to. */
    private ActivityController<MovieActivity> open(Uri uri, int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
        ResolveInfo info = mContext.getPackageManager().resolveActivity(intent, 0);
        assertEquals(MovieActivity.class.getName(), info.activityInfo.name);
        // A negative position adds no extra; only the floating-window test passes one (3000).
        if (position >= 0) {
            intent.putExtra("video_play_position", position);
        }
        // setup() drives create, start, resume and makes the activity visible; idling 10 ms then
        // runs what start-up posted.
        ActivityController<MovieActivity> controller =
                Robolectric.buildActivity(MovieActivity.class, intent).setup();
        idleFor(10);
        return controller;
    }

    private static VideoView videoView(MovieActivity activity) {
        return (VideoView) activity.findViewById(R.id.surface_view);
    }

    private static MovieControllerOverlay overlay(MovieActivity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.movie_view_root);
        // Relies on the controller overlay being the last child added to the root.
        return (MovieControllerOverlay) root.getChildAt(root.getChildCount() - 1);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are equal and meta state is 0; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void playsPausesAndSeeks() {
        MovieActivity activity = open(mVideoA, -1).get();
        VideoView view = videoView(activity);
        assertTrue(view.isPlaying());
        assertEquals(DURATION, view.getDuration());

        MovieControllerOverlay overlay = overlay(activity);
        // The same button toggles play and pause.
        overlay.mPlayPauseReplayView.performClick();
        assertFalse(view.isPlaying());

        // The controls are up while paused; a drag to the middle of the time bar seeks to half.
        TimeBar bar = overlay.mTimeBar;
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Down and up at half the bar's width seek to DURATION / 2 = 5000; since the clip is
        // paused, the position must equal it exactly.
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y);
        idleFor(10);
        assertEquals(DURATION / 2, view.getCurrentPosition());

        overlay.mPlayPauseReplayView.performClick();
        assertTrue(view.isPlaying());
        // Idling a full DURATION plays the clip to its end, which finishes the activity.
        idleFor(DURATION);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumesFromTheBookmarkLeftOnPause() {
        ActivityController<MovieActivity> first = open(mVideoA, -1);
        // Three seconds of playback, then pause, stop and destroy, leave a bookmark near 3000 ms.
        idleFor(3000);
        int left = videoView(first.get()).getCurrentPosition();
        first.pause().stop().destroy();

        MovieActivity activity = open(mVideoA, -1).get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The resume dialog shows the bookmark formatted as minutes and seconds, here 0:03.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("0:03"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(10);
        VideoView view = videoView(activity);
        assertTrue(view.isPlaying());
        // Accepts up to 100 ms of drift from the bookmarked position.
        assertEquals(left, view.getCurrentPosition(), 100);
    }

    @Test
    public void showsTheSubtitleBesideTheVideoAtItsTime() throws Exception {
        // A subtitle file with the clip's base name in the same folder, holding one cue from 1 s
        // to 2 s.
        try (FileWriter w = new FileWriter(new File(mClipA.getParent(), "a.srt"))) {
            w.write("1\n00:00:01,000 --> 00:00:02,000\nHello there\n\n");
        }
        MovieActivity activity = open(mVideoA, -1).get();
        TextView subtitle = (TextView) activity.findViewById(R.id.subtitle);
        // Before 1 s the view is empty, at 1 s it shows the cue, and at 2 s it is empty again.
        assertEquals("", subtitle.getText().toString());
        idleFor(1000);
        assertEquals("Hello there", subtitle.getText().toString().trim());
        idleFor(1000);
        assertEquals("", subtitle.getText().toString());
    }

    @Test
    public void nextPlaysTheNextVideoOfTheSameFolder() {
        MovieActivity activity = open(mVideoA, -1).get();
        // Clip b is next after a in the same folder; c lives in Other and is never chosen.
        overlay(activity).mPlayNextView.performClick();
        idleFor(10);
        VideoView view = videoView(activity);
        // MoviePlayer.mUri is static and holds the uri now playing.
        assertEquals(Uri.fromFile(mClipB), MoviePlayer.mUri);
        assertEquals(DataSource.toDataSource(mContext, Uri.fromFile(mClipB)),
                shadowOf(view.getMediaPlayer()).getDataSource());
        assertTrue(view.isPlaying());
    }

    /**
     * Returns the first window view the shadow window manager holds that contains
     * small_movie_view, or null when there is none.
     */
    private View floatingRoot() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.small_movie_view) != null) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void floatingWindowResizesPausesOnMediaButtonAndGoesBackFullScreen() throws Exception {
        // Starting at 3000 ms lets the test check that the floating window hands this position
        // back at the end.
        MovieActivity activity = open(mVideoA, 3000).get();
        // mWindowVideo is private, so it is reached by reflection.
        java.lang.reflect.Field f = MovieControllerOverlay.class.getDeclaredField("mWindowVideo");
        f.setAccessible(true);
        ((View) f.get(overlay(activity))).performClick();
        // 400 ms gives the switch time to launch the home screen and to finish the activity.
        idleFor(400);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
        WindowView window = WindowView.mWindowView;
        assertTrue(window.isShowing());

        View root = floatingRoot();
        int width = root.getWidth();
        // Each size button changes the window's width; the test only checks the direction of each
        // change.
        root.findViewById(R.id.smaller).performClick();
        idleFor(10);
        assertTrue(root.getWidth() < width);
        width = root.getWidth();
        root.findViewById(R.id.bigger).performClick();
        idleFor(10);
        assertTrue(root.getWidth() > width);

        android.widget.VideoView video = (android.widget.VideoView)
                ((ViewGroup) root.findViewById(R.id.small_movie_view)).getChildAt(0);
        assertTrue(video.isPlaying());
        // An explicit broadcast to the receiver carrying a media pause key-down event.
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(mContext, VideoMediaButtonBroadcastReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        idleFor(10);
        assertFalse(video.isPlaying());

        // Tapping the mini window relaunches MovieActivity with the same uri and the 3000 ms
        // position, and closes the window.
        root.findViewById(R.id.mini_video_window).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mVideoA, started.getData());
        assertEquals(3000, started.getIntExtra("video_play_position", -1));
        assertFalse(window.isShowing());
    }

    @Test
    public void aMissingFileSaysItCannotBePlayed() {
        // The file is never created, so playback fails.
        MovieActivity activity = open(Uri.fromFile(new File(mTmp.getRoot(), "gone.mp4")), -1).get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.video_err), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hiddenControlsTakeNoTouch() {
        MovieActivity activity = open(mVideoA, -1).get();
        MovieControllerOverlay overlay = overlay(activity);
        TimeBar bar = overlay.mTimeBar;
        // y is in overlay coordinates: the bar's top plus half its height.
        float y = bar.getTop() + bar.getHeight() / 2f;
        touch(overlay, MotionEvent.ACTION_DOWN, 10, y);
        touch(overlay, MotionEvent.ACTION_UP, 10, y);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Left alone for 4000 ms, the controls hide themselves.
        idleFor(4000);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // A touch at a tenth of the hidden bar only shows the controls; it does not seek back.
        int position = videoView(activity).getCurrentPosition();
        // If this touch had seeked, it would have gone to a tenth of DURATION, 1000 ms; the
        // position must not move back.
        touch(overlay, MotionEvent.ACTION_DOWN, bar.getWidth() / 10f, y);
        touch(overlay, MotionEvent.ACTION_UP, bar.getWidth() / 10f, y);
        idleFor(10);
        assertTrue(videoView(activity).getCurrentPosition() >= position);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void anIdlePlayerLaysItselfOutNoMore() {
        MovieControllerOverlay overlay = overlay(open(mVideoA, -1).get());
        idleFor(1000);
        // A one-element array lets the lambda count layouts.
        int[] layouts = {0};
        overlay.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> layouts[0]++);
        // After one second to settle, three more idle seconds must bring no layout pass.
        idleFor(3000);
        assertEquals(0, layouts[0]);
    }
}
