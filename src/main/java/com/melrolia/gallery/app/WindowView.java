/*
 * Plays a video in a small draggable floating window on top of other apps and hands it back to
 * MovieActivity for full-screen playback. The static factory keeps one live instance; the
 * constructor registers broadcast receivers and a call-state listener, builds the views and
 * attaches the VideoView, and showWindowVideo then sizes the window, starts playback and starts
 * the once-per-second progress loop on mHandler. Touches on the video drag the window, show the
 * controller or switch to full screen, while buttons, media keys, calls and screen-lock events
 * pause or resume through playVideo and pauseVideo. Cleanup is split: dismiss saves the position
 * and drops the camera and phone listeners, and onDismiss clears the handler, the media-button
 * receivers and the storage receiver.
 */
package com.melrolia.gallery.app;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.melrolia.gallery.R;

/**
 * Also serves as the floating window's dismiss listener and the VideoView's error and completion
 * listener, so the end of playback, a playback error and a window close all lead to the same
 * cleanup.
 */
public class WindowView implements FloatingWindow.OnDismissListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {
    
    private static final String TAG = "WindowView";
    private static final String CAMERA_STARTED = "com.android.camera.start";
    private static final String VIDEO_CAMERA_STARTED = "com.android.videocamera.start";
    private static final String VIDEO_PLAY_POSITION = "video_play_position";
    private static final String LOCKSCREEN_ACTION = "com.melrolia.lockscreen.active";
    /**
     * Remembers whether the video was playing when the screen went off, so ACTION_USER_PRESENT
     * knows whether to resume; in this class it takes LOADING, PLAYING or PAUSED.
     */
    protected State mState;
    private MovieActivity mMovieActivity;
    private Uri mUri;
    /**
     * Start position in milliseconds for seekTo; dismiss overwrites it with the player's current
     * position, and changeToMainVideo passes it on.
     */
    private int mVideoPosition;
    private Context mContext;
    private FloatingWindow mFloatingWindow;
    private VideoView mVideoView;
    private FrameLayout mSmallMovieView;
    private RelativeLayout mController;
    private TimeBar mWindowTimeBar;
    private RelativeLayout mFloatingMovieView;
    private ImageButton mWindowViewPlayPause;
    private ImageButton mWindowViewToFullScreen;
    private ImageButton mIncreaseWindowViewSize;
    private ImageButton mDecreaseWindowViewSize;
    private ImageButton mCloseWindowView;
    /**
     * Display size in pixels, read in initWindowVideo; rescaleVideoView and canZoomIn treat it as
     * the upper bound for the window.
     */
    private int mMaxHeight = 0;
    private int mMaxWidth = 0;
    private int mMinHeight = 0;
    /**
     * Width of the smallest video size; showWindowVideo sets it to 240 for portrait or 420 for
     * other videos before mMinHeight is derived from it.
     */
    private int mMinWidth = 420;
    /**
     * Top edge the window may not be dragged above; fixed at 50 pixels in initWindowVideo.
     */
    private int mStatusBarHeight;
    /**
     * Current video size inside the window, scaled by rescaleVideoView and used as the drag
     * bounds; both stay 0 until the first rescale that sees a measured VideoView.
     */
    private int mMiniVideoHeight = 0;
    private int mMiniVideoWidth = 0;
    private int mMoveMaxX = 0;
    private int mMoveMaxY = 0;
    /**
     * Aspect ratio width / height of the first measured video size, used to derive one side from
     * the other when a side is capped.
     */
    private float mVideoScale = 0;
    /**
     * Pixels added to the video size to get the window size, and kept free from the display edges
     * when clamping.
     */
    private static final int PADDING = 30;
    /**
     * Delay in milliseconds before initVideoView makes the VideoView visible.
     */
    private static final long BLACK_TIMEOUT = 500;
    private AudioManager mAudioManager;
    /**
     * Runs the progress loop, the delayed rescale and the controller auto-hide; onDismiss and the
     * player callbacks clear all of its callbacks at once.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Component passed to AudioManager so hardware media keys are routed to this app while the
     * window exists; onDismiss unregisters it.
     */
    private ComponentName mRec;
    public static final String PAUSE_ACTION = "pause";
    /**
     * Set by onError; onDismiss reads it to choose whether to stop playback a second time.
     */
    private boolean mErrorOccured = false;
    
    /**
     * Handles camera start (closes the window), screen off or lock (pauses and records the prior
     * state) and user unlock (restores that state).
     */
    private BroadcastReceiver mCameraStartedReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "mCameraStartedReceiver--->action = " + action);
            if (CAMERA_STARTED.equals(action) || VIDEO_CAMERA_STARTED.equals(action)) {
                // Closes through the static instance, which is the current window because
                // getWindowView dismisses any previous one before replacing it.
                mWindowView.dismiss();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Log.d(TAG, "ACTION_USER_PRESENT");
                Log.d(TAG, "mState = " + mState);
                // mState was set at screen off; PLAYING means the video was running then and is
                // resumed now, PAUSED only re-shows the controller.
                if (mState == State.PLAYING) {
                    playVideo();
                    showController();
                } else if (mState == State.PAUSED) {
                    pauseVideo();
                    showController();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action) || LOCKSCREEN_ACTION.equals(action)) {
                Log.d(TAG, "ACTION_SCREEN_OFF");
                // Pausing here changes isPlaying, so the prior state is stored as PLAYING to let
                // the unlock branch above resume it.
                if (mVideoView.isPlaying()) {
                    pauseVideo();
                    showController();
                    mState = State.PLAYING;
                } else {
                    mState = State.PAUSED;
                }
            }
        }
    };
    
    /**
     * Guards register and unregister so the receiver is never registered twice or unregistered
     * when not registered, which Context rejects with an exception.
     */
    private boolean haveRegisterCameraStartedReceiver = false;
    
    /**
     * Stops playback and closes the window when storage is unmounted or ejected, since the video
     * may be on that storage.
     */
    private BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d("devtrace", "mStorageListener--->action = " + action);
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_EJECT.equals(action)) {
                mVideoView.stopPlayback();
                dismiss();
            }
        }
    };
    
    /**
     * Safe to call more than once; only the first call while unregistered actually registers.
     */
    private void registerCameraStartedReceiver() {
        Log.d(TAG, "haveRegisterCameraStartedReceiver = " + haveRegisterCameraStartedReceiver);
        if (!haveRegisterCameraStartedReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(CAMERA_STARTED);
            filter.addAction(VIDEO_CAMERA_STARTED);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(LOCKSCREEN_ACTION);
            mContext.registerReceiver(mCameraStartedReceiver, filter);
            haveRegisterCameraStartedReceiver = true;
        }
    }
    
    private void unregisterCameraStartedReceiver() {
        Log.d(TAG, "action = unregisterCameraStartedReceiver");
        if (haveRegisterCameraStartedReceiver) {
            mContext.unregisterReceiver(mCameraStartedReceiver);
            haveRegisterCameraStartedReceiver = false;
        }
    }
    
    private void registerStorageReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file data URI, and a filter with no data scheme only
        // matches intents without data, so this scheme is needed for the receiver to fire.
        filter.addDataScheme("file");
        mContext.registerReceiver(mStorageReceiver, filter);
    }
    
    private void unregisterStorageReceiver() {
        mContext.unregisterReceiver(mStorageReceiver);
    }

    /**
     * Allows one floating window at a time: an existing instance is dismissed and replaced, and
     * the new one is stored in mWindowView.
     */
    public static WindowView getWindowView(MovieActivity serviceActivity, Uri videoPath,
            int currentPosition) {
        if (mWindowView != null) {
            mWindowView.dismiss();
            mWindowView = null;
        }
        mWindowView = new WindowView(serviceActivity, videoPath, currentPosition);
        return mWindowView;
    }
    
    /**
     * Checks only the static reference; nothing in this class clears it on dismiss, so it stays
     * true after a dismiss until getWindowView replaces it.
     */
    public static boolean isWindowViewExist() {
        return mWindowView != null;
    }

    public static WindowView mWindowView;

    /**
     * Private so instances are created only through getWindowView, which keeps mWindowView
     * pointing at the newest window.
     */
    private WindowView(MovieActivity serviceActivity, Uri videoPath, int currentPosition) {
        mMovieActivity = serviceActivity;
        // Receivers, system services and startActivity use the application context, while the
        // VideoView and the display size use the activity itself.
        mContext = mMovieActivity.getApplicationContext();
        mUri = videoPath;
        Log.d(TAG, "mUri = " + mUri);
        mVideoPosition = currentPosition;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mFloatingMovieView = (RelativeLayout) inflater
                .inflate(R.layout.floating_movie_view, null);
        mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        // Receivers are registered before the views are built, so a camera or storage broadcast
        // can already reach the handlers that use mVideoView.
        registerCameraStartedReceiver();
        registerStorageReceiver();
        initWindowVideo();
        
        TelephonyManager telephonyManager=(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state events pause the video on an incoming or active call and resume it
        // afterwards; dismiss stops this listening with LISTEN_NONE.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Builds the controller and video views from the inflated layout, wires all buttons to one
     * click listener, registers media-button handling and leaves the controller hidden with state
     * LOADING.
     */
    public void initWindowVideo() {
        mVideoView = new VideoView(mMovieActivity);
        Log.d(TAG, "mVideoView = " + mVideoView);
        mSmallMovieView = (FrameLayout) mFloatingMovieView
                .findViewById(R.id.small_movie_view);
        mController = (RelativeLayout) mFloatingMovieView.findViewById(R.id.controller);
        mWindowTimeBar = (TimeBar)mFloatingMovieView.findViewById(R.id.window_timebar);
        mWindowViewPlayPause = (ImageButton) mFloatingMovieView
                .findViewById(R.id.play_stop_video);
        // For a live stream, when the CMCC check is also on, the play/pause button is hidden, so
        // there is no pause button.
        boolean isLiving = MoviePlayer.isLiving() && MovieActivity.isSupportCMCC();
        if (isLiving) {
            mWindowViewPlayPause.setVisibility(View.INVISIBLE);
        }
        mWindowViewToFullScreen = (ImageButton) mFloatingMovieView
                .findViewById(R.id.mini_video_window);
        mIncreaseWindowViewSize = (ImageButton) mFloatingMovieView
                .findViewById(R.id.bigger);
        mDecreaseWindowViewSize = (ImageButton) mFloatingMovieView
                .findViewById(R.id.smaller);
        mCloseWindowView = (ImageButton) mFloatingMovieView
                .findViewById(R.id.close);
        mWindowViewPlayPause.setOnClickListener(mWindowViewOnClickListener);
        mWindowViewToFullScreen.setOnClickListener(mWindowViewOnClickListener);
        mIncreaseWindowViewSize.setOnClickListener(mWindowViewOnClickListener);
        mDecreaseWindowViewSize.setOnClickListener(mWindowViewOnClickListener);
        mCloseWindowView.setOnClickListener(mWindowViewOnClickListener);
        // The floating window wraps the whole inflated layout; its dismissal reaches onDismiss
        // through the listener set below.
        mFloatingWindow = new FloatingWindow(mFloatingMovieView);
        mSmallMovieView.setOnTouchListener(mOnTouchListener);
        mStatusBarHeight = 50;
        mFloatingWindow.setOnDismissListener(this);
        Point outSize = new Point();
        // Display size in pixels becomes the limit for zooming in; for example, a 1080 by 1920
        // display gives mMaxWidth 1080 and mMaxHeight 1920.
        mMovieActivity.getWindowManager().getDefaultDisplay().getSize(outSize);
        mMaxWidth = outSize.x;
        mMaxHeight = outSize.y;
        IntentFilter mainActivityFilter = new IntentFilter();
        mainActivityFilter.addAction(VideoMediaButtonBroadcastReceiver.ACTION);
        // This receiver takes key events relayed by VideoMediaButtonBroadcastReceiver under its
        // ACTION, while mRec below makes AudioManager deliver media keys to that component.
        mMediaButtonBroadcastReceiver = new MediaButtonBroadcastReceiver();
        mContext.registerReceiver(mMediaButtonBroadcastReceiver, mainActivityFilter);
        mRec = new ComponentName(mContext.getPackageName(), VideoMediaButtonBroadcastReceiver.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(mRec);
        initVideoView();
        // Set after initVideoView so the state reads LOADING until a screen-off event records
        // PLAYING or PAUSED.
        mState = State.LOADING;
        hideController();
    }
    
    private MediaButtonBroadcastReceiver mMediaButtonBroadcastReceiver;

    /**
     * Handles a relayed media key once per press: repeat events and key-up events are ignored, so
     * holding a key does not toggle playback over and over.
     */
    public class MediaButtonBroadcastReceiver extends android.content.BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            String intentAction = intent.getAction();
            // The receiver is registered only for this action, and this check also drops anything
            // else sent to it.
            if (!VideoMediaButtonBroadcastReceiver.ACTION.equals(intentAction)) {
                return;
            }
            KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Log.d(TAG, "event =" + event);
            if (event != null) {
                int keycode = event.getKeyCode();
                int action = event.getAction();
                Log.d(TAG, "action =" + action);
                if (event.getRepeatCount() > 0) {
                    Log.d(TAG,"event.getRepeatCount()=" + event.getRepeatCount());
                } else if (action == KeyEvent.ACTION_DOWN){
                    switch (keycode) {
                    // The headset hook falls through to play/pause: it pauses only if playing and
                    // pausable, otherwise it starts, and either way it shows the controller.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        Log.d(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
                        Log.d(TAG, "mVideoView.isPlaying()=" + mVideoView.isPlaying());
                        Log.d(TAG, "mVideoView.canPause()=" + mVideoView.canPause());
                        if (mVideoView.isPlaying() && mVideoView.canPause()) {
                            pauseVideo();
                            showController();
                        } else{
                            playVideo();
                            showController();
                        }
                        break;
                    // Dedicated play and pause keys act only when they would change the state and
                    // do not show the controller.
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (!mVideoView.isPlaying()) {
                            playVideo();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (mVideoView.isPlaying() && mVideoView.canPause()) {
                            pauseVideo();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Listeners are set before the URI so errors and completion during preparation already reach
     * this class.
     */
    public void initVideoView() {
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setVideoURI(mUri);
        // The VideoView is made visible only after BLACK_TIMEOUT, 500 ms, once playback has had
        // time to start.
        mVideoView.postDelayed(new Runnable() {

            @Override
            public void run() {
                mVideoView.setVisibility(View.VISIBLE);

            }
        }, BLACK_TIMEOUT);
    }

    /**
     * Takes the video's own pixel size and sets the initial window to a width of mMinWidth with
     * the height kept in proportion; the VideoView is added to the container only once.
     */
    public void showWindowVideo(int overallWidth, int overallHeight) {
        int height = 0;
        int width = 0;
        Log.d(TAG, "videoWidth =" + overallWidth + ";videoHeight ="
                + overallHeight);
        // Portrait videos start narrower: 720x1280 uses mMinWidth 240 and 1920x1080 uses 420; a
        // square video counts as landscape.
        if (overallWidth < overallHeight) {
            mMinWidth = 240;

        } else {
            mMinWidth = 420;
        }
        // An unknown size, with either side 0, falls back to a 135-pixel height instead of
        // dividing by zero.
        if (overallWidth == 0 || overallHeight == 0) {
            height = 135;
            width = mMinWidth;
        } else {
            // Integer division truncates: 1920x1080 gives 420 * 1080 / 1920 = 236, and 720x1280
            // gives 240 * 1280 / 720 = 426.
            height = mMinWidth * overallHeight / overallWidth;
            width = mMinWidth;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height,
                Gravity.CENTER);
        mVideoView.setLayoutParams(layoutParams);
        // addView fails for a view that already has a parent, so a repeated show only updates the
        // layout params.
        if (mVideoView.getParent() == null) {
            mSmallMovieView.addView(mVideoView);
        }
        mFloatingWindow.setWidth(width);
        mFloatingWindow.setHeight(height);
        mFloatingWindow.showWindow();
        // Playback starts before the seek so the saved position applies to the running player.
        playVideo();
        mVideoView.seekTo(mVideoPosition);
        // After 100 ms the view has usually been laid out, so rescaleVideoView can read its real
        // size and enlarge it three times, within the display limits; before layout it reads 0 and
        // skips the recalculation.
        mHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                rescaleVideoView(3f);
            }
        }, 100);
        // Starts the progress loop that updates the time bar until onDismiss, onError or
        // onCompletion clears the handler.
        mHandler.post(mProgressChecker);
    }
    
    public void setVideoPostion(int position) {
        mVideoPosition = position;
    }
    
    /**
     * dismiss runs first because it stores the player's current position in mVideoPosition, which
     * is then sent to the activity so full-screen playback continues from there.
     */
    public void changeToMainVideo() {
        dismiss();
        Intent intent = new Intent(mContext, MovieActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(mUri);
        intent.putExtra(VIDEO_PLAY_POSITION, mVideoPosition);
        // NEW_TASK is needed because the application context, not an activity, starts the
        // activity; CLEAR_TOP brings an existing MovieActivity back instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
    
    /**
     * Stops camera and phone listening and saves the position; the remaining cleanup (handler,
     * media buttons, storage receiver) lives in onDismiss, the floating window's dismiss listener.
     */
    public void dismiss() {
        
        Log.d(TAG,"-->dismiss()");
        unregisterCameraStartedReceiver();
        TelephonyManager telephonyManager=(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        // The position is read before the window is dismissed and onDismiss stops playback.
        mVideoPosition = mVideoView.getCurrentPosition();
        mFloatingWindow.dismiss();
        Log.d(TAG,"dismiss()-->");
    }
    
    public int getVideoCurrentPosition() {
        return mVideoPosition;
    }

    /**
     * One listener for all five controller buttons, told apart by view id.
     */
    private View.OnClickListener mWindowViewOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {
            case R.id.play_stop_video:
                if (mVideoView.isPlaying()) {
                    pauseVideo();
                    showController();
                } else {
                    playVideo();
                    showController();
                }
                break;
            case R.id.mini_video_window:
                changeToMainVideo();
                break;
            case R.id.bigger:
                // Zoom steps are 1.3 up and 0.77 down; since 1.3 * 0.77 is about 1.001, one step
                // up and one down return almost to the same size.
                if (canZoomIn()) {
                    rescaleVideoView(1.3f);
                }
                break;
            case R.id.smaller:
                if (canZoomOut()) {
                    rescaleVideoView(0.77f);
                }
                break;
            // Closing the window also finishes the activity that opened it, when there is one.
            case R.id.close:
                dismiss();
                if (mMovieActivity != null) {
                    mMovieActivity.finish();
                }
            }
        }
    };

    /**
     * Blocks shrinking once the laid-out video already equals the minimum in either dimension;
     * rescaleVideoView clamps to exactly mMinWidth and mMinHeight, which is what makes this match.
     */
    private boolean canZoomOut() {
        int heigth = mVideoView.getHeight();
        int width = mVideoView.getWidth();
        if (heigth == mMinHeight || width == mMinWidth) {

            return false;
        }
        return true;
    };

    /**
     * Blocks growing once the window equals the display size in either dimension; a width clamp in
     * rescaleVideoView sets the video to mMaxWidth - PADDING and the window to that + PADDING,
     * exactly mMaxWidth.
     */
    private boolean canZoomIn() {
        int heigth = mFloatingWindow.getHeight();
        int width = mFloatingWindow.getWidth();
        if (heigth == mMaxHeight || width == mMaxWidth) {
            return false;
        }
        return true;
    };

    /**
     * Multiplies the stored video size by factor, clamps it to the minimum on shrink or to the
     * display on growth while keeping the aspect ratio, then sizes the window PADDING larger and
     * relays out the views at once.
     */
    public void rescaleVideoView(float factor) {

        Log.d(TAG, "+ rescaleVideoView()");
        int heigth = mVideoView.getHeight();
        int width = mVideoView.getWidth();
        Log.d(TAG, "width = " + width);
        Log.d(TAG, "heigth = " + heigth);
        // With an unmeasured view nothing is recalculated, and the window is sized from the stored
        // mini size, which is 0 by 0 before any measured pass.
        if (heigth == 0 || width == 0) {

        } else {
            // The first measured pass fixes the minimum size and aspect ratio for the rest of this
            // instance; for example, a 420 by 236 view gives mMinHeight 236 and mVideoScale about
            // 1.78.
            if (mMinHeight == 0) {
                mMinHeight = mMinWidth * heigth / width;
                mVideoScale = (float) width / heigth;
                Log.d(TAG, "mVideoScale = " + mVideoScale);
                mMiniVideoHeight = mMinHeight;
                mMiniVideoWidth = mMinWidth;
            }
            // Scaling compounds on the stored size, not the view's: 420 by 236 times 1.3 is about
            // 546 by 306, and the 3x pass from showWindowVideo asks for about 1260 by 708 before
            // clamping.
            mMiniVideoHeight = (int) (mMiniVideoHeight * factor);
            mMiniVideoWidth = (int) (mMiniVideoWidth * factor);
            Log.d(TAG,
                    " mMiniVideoWidth =" + mMiniVideoWidth
                            + ";mMiniVideoHeight =" + mMiniVideoHeight);
            // When shrinking, falling below the minimum in either dimension resets both to the
            // minimum, so the ratio stays that of the first measurement.
            if (factor < 1) {
                if (mMiniVideoHeight < mMinHeight
                        || mMiniVideoWidth < mMinWidth) {
                    mMiniVideoHeight = mMinHeight;
                    mMiniVideoWidth = mMinWidth;
                }
            } else {
                Log.d(TAG, "mMaxWidth =" + mMaxWidth + "; mMaxHeight ="
                        + mMaxHeight);
                // Landscape views are capped first by width, then by height, each time deriving
                // the other side from mVideoScale so the ratio holds.
                if (heigth < width) {
                    if (mMiniVideoWidth < mMaxWidth - PADDING) {
                        if (mMiniVideoHeight >= mMaxHeight - PADDING) {
                            
                            mMiniVideoHeight = mMaxHeight - PADDING;
                            mMiniVideoWidth = (int) (mMiniVideoHeight * mVideoScale);
                            
                        }
                    } else {
                        // For example, on a 1080-wide display the width becomes 1050 and the
                        // height 1050 / 1.78, about 590, unless that reaches mMaxHeight - PADDING,
                        // in which case the height is capped instead.
                        mMiniVideoWidth = mMaxWidth - PADDING;
                        Log.d(TAG, "mVideoScale = " + mVideoScale);
                        mMiniVideoHeight = (int) (mMiniVideoWidth / mVideoScale);
                        Log.d(TAG, "mMiniVideoHeight =" + mMiniVideoHeight);
                        if (mMiniVideoHeight >= mMaxHeight - PADDING) {
                            mMiniVideoHeight = mMaxHeight - PADDING;
                            Log.d(TAG, "mVideoScale = " + mVideoScale);
                            mMiniVideoWidth = (int) (mMiniVideoHeight * mVideoScale);
                        }
                    }
                } else {

                    // Views at least as tall as they are wide cap their height against the display
                    // width minus the status bar and padding, for example 1080 - 50 - 30 = 1000,
                    // and derive the width from it.
                    if (mMiniVideoHeight >= mMaxWidth - mStatusBarHeight
                            - PADDING) {
                        mMiniVideoHeight = mMaxWidth - mStatusBarHeight
                                - PADDING;
                        mMiniVideoWidth = (int) (mMiniVideoHeight * mVideoScale);
                    }
                }
            }
        }
        Log.d(TAG,
                "mMiniVideoWidth =" + mMiniVideoWidth
                        + " ; mMiniVideoHeight =" + mMiniVideoHeight);
        // The window is PADDING pixels larger than the video in each dimension, so the video sits
        // centered with a border.
        mFloatingWindow.setWidth(mMiniVideoWidth + PADDING);
        mFloatingWindow.setHeight(mMiniVideoHeight + PADDING);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                mMiniVideoWidth, mMiniVideoHeight, Gravity.CENTER);
        mVideoView.setLayoutParams(layoutParams);
        // Measuring and laying out directly applies the new size in this call instead of waiting
        // for the next layout pass, and update pushes the new window size.
        mVideoView.measure(View.MeasureSpec.makeMeasureSpec(
                mMiniVideoWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mMiniVideoHeight,
                        View.MeasureSpec.EXACTLY));
        mSmallMovieView.measure(View.MeasureSpec.makeMeasureSpec(
                mMiniVideoWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mMiniVideoHeight,
                        View.MeasureSpec.EXACTLY));
        mFloatingMovieView.layout(mFloatingWindow.getX(),
                mFloatingWindow.getY(), mFloatingWindow.getX()
                        + mFloatingWindow.getWidth(),
                mFloatingWindow.getY() + mFloatingWindow.getHeight());
        mFloatingWindow.update();
        Log.d(TAG, "- rescaleVideoView()");
    }

    /**
     * Drags the window with the finger, clamped to the screen, and tells a short tap (show
     * controller) from a double tap (full screen).
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        
        // disX and disY keep the offset between the finger and the window's corner from
        // ACTION_DOWN, so the window moves without jumping to the finger.
        float disX, disY = 0;
        float endX, endY;
        Long firstClickTime = (long) 0;
        long secondClickTime;
        int startPointX;
        int startPointY;
        long actionDownTime = 0;
        boolean hasDoubleClicked = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d(TAG, "+ onTouch()");
            // Raw coordinates are screen-based, matching the window's position, unlike the event's
            // view-relative coordinates.
            endX = event.getRawX();
            endY = event.getRawY();
            int x = mFloatingWindow.getX();
            int y = mFloatingWindow.getY();
            Log.d(TAG, "Action :" + event.getAction());
            Point outSize = new Point();
            // Screen size is re-read on every event, so the drag bounds follow rotation.
            mMovieActivity.getWindowManager().getDefaultDisplay().getSize(outSize);
            
            mMoveMaxX = outSize.x;
            mMoveMaxY = outSize.y;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                actionDownTime = System.currentTimeMillis();
                disX = endX - x;
                disY = endY - y;
                hasDoubleClicked = false;
                // A second press within 900 ms and 20 px of the first counts as a double click
                if (0 != firstClickTime) {
                    // Any earlier press is paired here, and both times reset afterward, so presses
                    // are judged in pairs and the third press starts a new pair.
                    if (0 == secondClickTime) {
                        // The distance is measured between window positions, not finger positions.
                        double moveDistance = Math.sqrt((x - startPointX)
                                * (x - startPointX) + (y - startPointY)
                                * (y - startPointY));
                        secondClickTime = System.currentTimeMillis();
                        if (secondClickTime - firstClickTime < 900
                                && moveDistance < 20) {
                            hasDoubleClicked = true;
                        }

                        firstClickTime = (long) 0;
                        secondClickTime = 0;
                    }
                } else {
                    // A first press records where the window was and when, for the second press to
                    // compare against.
                    startPointX = x;
                    startPointY = y;
                    firstClickTime = System.currentTimeMillis();
                }
                // Keeps the window inside x from 0 to mMoveMaxX - mMiniVideoWidth; for example, a
                // 1080-wide screen and a 420-wide video allow x up to 660.
                if (x < 0
                        || x > mMoveMaxX
                                - mMiniVideoWidth) {
                    if (x < 0) {
                        x = 0;
                    }
                    if (x > mMoveMaxX
                            - mMiniVideoWidth) {
                        x = mMoveMaxX
                                - mMiniVideoWidth;
                    }
                    
                }
                // Vertically the window stays between the status bar height and the screen height
                // minus the video height.
                if (y < mStatusBarHeight
                        || y > mMoveMaxY - mMiniVideoHeight) {
                    if (y < mStatusBarHeight) {
                        y = mStatusBarHeight;
                    }
                    if (y > mMoveMaxY - mMiniVideoHeight) {
                        y = mMoveMaxY - mMiniVideoHeight;
                    }
                }
                mFloatingWindow.updateWindowLocation(x, y);
                break;
            case MotionEvent.ACTION_UP:
                long actionUpTimes = System.currentTimeMillis();
                // A press released within 200 ms counts as a tap and shows the controller; longer
                // presses are drags.
                if (actionUpTimes - actionDownTime <= 200) {
                    showController();
                }
                // The double tap flag was set at the second ACTION_DOWN, and acting only on
                // ACTION_UP lets that tap still show the controller first.
                if (hasDoubleClicked) {

                    changeToMainVideo();

                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The new corner is the finger position minus the offset saved at ACTION_DOWN,
                // then clamped with the same bounds as above.
                x = (int) (endX - disX);
                y = (int) (endY - disY);
                Log.d(TAG, "(x,y):(" + x + "," + y + ")");
                if (x < 0
                        || x > mMoveMaxX
                                - mMiniVideoWidth) {
                    if (x < 0) {
                        x = 0;
                    }
                    if (x > mMoveMaxX
                            - mMiniVideoWidth) {
                        x = mMoveMaxX
                                - mMiniVideoWidth;
                    }
                }
                if (y < mStatusBarHeight
                        || y > mMoveMaxY - mMiniVideoHeight) {
                    if (y < mStatusBarHeight) {
                        y = mStatusBarHeight;
                    }
                    if (y > mMoveMaxY - mMiniVideoHeight) {
                        y = mMoveMaxY - mMiniVideoHeight;
                    }
                }
                Log.d(TAG, "(x,y):(" + x + "," + y + ")");
                mFloatingWindow.updateWindowLocation(x, y);

                break;
            }
            return true;
        }
    };
    
    /**
     * Updates the time bar and reschedules itself to run just after the next whole second of
     * playback.
     */
    private final Runnable mProgressChecker = new Runnable() {

        public void run() {
            int pos = setProgress();
            // For example, at position 12340 ms the next run is in 1000 - 340 = 660 ms, near the
            // 13000 ms mark.
            mHandler.postDelayed(mProgressChecker, 1000 - (pos % 1000));
        }
    };

    private Runnable mStartHidingRunnable = new Runnable() {
        public void run() {
            hideController();
        }
    };

    /**
     * Releases what dismiss leaves: every pending handler callback (progress, rescale, auto-hide),
     * both media-button registrations, playback and the storage receiver.
     */
    @Override
    public void onDismiss() {
        mHandler.removeCallbacksAndMessages(null);
        mAudioManager.unregisterMediaButtonEventReceiver(mRec);
        // The receiver field is nulled after unregistering, so a second onDismiss does not
        // unregister it again.
        if (mMediaButtonBroadcastReceiver != null) {
            mContext.unregisterReceiver(mMediaButtonBroadcastReceiver);
        }
        mMediaButtonBroadcastReceiver = null;
        mVideoView.stopPlayback();
        if (!mErrorOccured) {
            mVideoView.stopPlayback();
        }
        unregisterStorageReceiver();
    }
    
    /**
     * Playback states; this class assigns LOADING, PLAYING and PAUSED, and mState is protected so
     * subclasses and the package can read or set it.
     */
    public enum State {
        PLAYING, PAUSED, ENDED, ERROR, LOADING, BUFFERING,
        RETRY_CONNECTING, RETRY_CONNECTING_ERROR
    }

    public boolean isShowing() {
        return mFloatingWindow.isShowing();
    }

    /**
     * Stops the progress loop, flags the error for onDismiss and closes the window.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG,"onError");
        mHandler.removeCallbacksAndMessages(null);
        mErrorOccured = true;
        dismiss();
        // Returning false reports the error as not handled to the media player.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mHandler.removeCallbacksAndMessages(null);
        dismiss();
    }
    
    /**
     * Returns the position so the progress loop can align its next run to a whole second.
     */
    private int setProgress() {
        int position = mVideoView.getCurrentPosition();
        int duration = mVideoView.getDuration();
        mWindowTimeBar.setTime(position, duration, 0, 0);
        return position;
    }
    
    /**
     * The button shows the pause icon while playing, and pauseVideo switches it to play.
     */
    private void playVideo() {
        mVideoView.start();
        mWindowViewPlayPause.setBackgroundResource(R.drawable.vidcontrol_pause);
        setProgress();
    }
    
    private void pauseVideo() {
        mVideoView.pause();
        mWindowViewPlayPause.setBackgroundResource(R.drawable.vidcontrol_play);
    }
    
    /**
     * Restarts the hide timer on every call, so each new showController delays hiding by 2500 ms;
     * while paused, nothing is scheduled and the controller stays visible.
     */
    public void maybeStartHiding() {
        mHandler.removeCallbacks(mStartHidingRunnable);
        Log.d("devtrace", "mVideoView.isPlaying() =" + mVideoView.isPlaying());
        if (mVideoView.isPlaying()) {
            mHandler.postDelayed(mStartHidingRunnable, 2500);
        }
    }
    
    /**
     * Resizes the window to the video size, 60 pixels taller when the controller is to be shown,
     * and relays out as rescaleVideoView does; it does nothing while the window width is 0.
     */
    private void updateWindow(boolean needShowController) {
        final int width = mFloatingWindow.getWidth();
        if (width > 0) {
            mFloatingWindow.setWidth(mMiniVideoWidth);
            if (needShowController) {
                mFloatingWindow.setHeight(mMiniVideoHeight + 60);
            } else {
                mFloatingWindow.setHeight(mMiniVideoHeight);
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    mMiniVideoWidth, mMiniVideoHeight,
                    Gravity.CENTER);
            mVideoView.setLayoutParams(layoutParams);
            mVideoView.measure(View.MeasureSpec.makeMeasureSpec(
                    mMiniVideoWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(mMiniVideoHeight,
                            View.MeasureSpec.EXACTLY));
            mSmallMovieView.measure(View.MeasureSpec.makeMeasureSpec(
                    mMiniVideoWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(mMiniVideoHeight,
                            View.MeasureSpec.EXACTLY));
            mFloatingMovieView.layout(mFloatingWindow.getX(),
                    mFloatingWindow.getY(), mFloatingWindow.getX()
                            + mFloatingWindow.getWidth(),
                    mFloatingWindow.getY() + mFloatingWindow.getHeight());
            mFloatingWindow.update();
        }
    }
    
    private void hideController() {
        Log.d("devtrace", "hideController()");
        mController.setVisibility(View.GONE);
    }
    
    /**
     * Every show also schedules the auto-hide through maybeStartHiding.
     */
    private void showController() {
        mController.setVisibility(View.VISIBLE);
        maybeStartHiding();
    }
    
    /**
     * Returns true while the keyguard limits input; false when the context or service is missing.
     */
    private boolean isScreenLocked() {
        boolean isLocked = false;
        if (mContext != null) {
            KeyguardManager mKeyguardManager = (KeyguardManager) mContext
                    .getSystemService(Context.KEYGUARD_SERVICE);
            if (mKeyguardManager != null) {
                isLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
            }
        }
        return isLocked;
    }
    
    /**
     * Whether the video was playing when a call started, read when the call ends.
     */
    private boolean mIsPlaying;
    
    /**
     * Pauses for ringing or active calls and, once the call ends, resumes only if the video had
     * been playing and the screen is not locked.
     */
    private PhoneStateListener mPhoneStateListener=new PhoneStateListener(){
        public void onCallStateChanged(int state,String incomingNumber){
            super.onCallStateChanged(state, incomingNumber);
            
            // The prior state is stored before pausing, since after the pause isPlaying returns
            // false.
            if (state == TelephonyManager.CALL_STATE_RINGING || state==TelephonyManager.CALL_STATE_OFFHOOK) {
                mIsPlaying = mVideoView.isPlaying();
                if (mVideoView.isPlaying()) {
                    pauseVideo();
                    showController();
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // A locked screen keeps the video paused when the call ends.
                if (mIsPlaying) {
                    if (!isScreenLocked()) {
                        playVideo();
                        showController();
                    }
                }
            }
        }
        
    };
}
