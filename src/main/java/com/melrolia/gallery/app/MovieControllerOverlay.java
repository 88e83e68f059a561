package com.melrolia.gallery.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrolia.gallery.R;

/**
 * The playback controller for the Movie Player.
 */
public class MovieControllerOverlay extends CommonControllerOverlay implements
        Animation.AnimationListener {
    private static final String TAG = "MovieControllerOverlay";
    private TextView mPopInfoView;
    private ImageView mLockView;
    private GestureDetector mGestureDetector;
    private Context mContext;
    private boolean mLocked;
    private ImageView mWindowVideo;
    private static final int SEEKBAR_INIT_LENGTH = 300;
    private static final int SEEKBAR_MAX_LENGTH = 700;
     private View mSpeedControlView;
    private  SeekBar mSpeedControlSeekBar;
    private  RelativeLayout mSpeedControlLayout;
    private  TextView mAudioSpeedControlInfo;
    private  LinearLayout mAudioSpeedControlInfoLayout;
    private Button mSpeedMinusButton;
    private String[] mPlayback = {"0.3", "0.5", "0.8", "1.0", "1.2", "1.5", "1.8", "2.0"};
    private LinearLayout mSpeedControlSeekBarLinearLayout;
    private boolean mWindowVideoEnable = true;
    public class VideoGestureListener implements GestureDetector.OnGestureListener {

        float mScrollPreviousPointY;

        @Override
        public boolean onDown(MotionEvent e) {
            Log.e(TAG, "+onDown()");
            mScrollPreviousPointY = e.getY();
            Log.d(TAG, "onDown() mScrollPreviousPointY = " + mScrollPreviousPointY);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.e(TAG, "+onLongPress()");
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.e(TAG, "+onShowPress()");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.e(TAG, "+onSingleTapUp()");
            Log.d(TAG, "hidden = " + hidden);
            // A tap on hidden controls shows them, unless locked. The lock icon is shown either
            // way so the user can unlock. Visible controls are hidden by a tap only while playing.
            if (true == hidden) {
                if (!mLocked) {
                    show();
                }
                showLock();
            } else {
                Log.d(TAG, "mState = " + mState );
                if (State.PLAYING == mState) {
                    hide();
                }
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            Log.e(TAG, "+onFling()");
            return false;
        }

        /**
         * 
         * <p>Description: Whether change volume / brightness depends the scroll distance of slide </p>
         *
         * @param e1,  Send started touch screen event
         * @param e2,  Send ended touch screen event
         * @param distanceX,  X-axis previous target point X axis coordinates of the current target point a relative offset
         * @param distanceY,  Y-axis previous target point X axis coordinates of the current target point a relative offset
         * @return true, Tells the system that the click event has been consumed
         */
		@Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // While locked, scrolls are consumed and change neither volume nor brightness.
            if (mLocked) {
                return true;
            } else {
                Log.d(TAG, " y = " + mScrollPreviousPointY);
                if (e1 == null || e2 == null) {
                    return false;
                } else {
                    // Y grows downward, so a positive difference means the finger moved up. A step
                    // needs 20 px of travel since the last step plus more than 5 px in this event.
                    // Moving the anchor after each step gives one step per 20 px of a long drag.
                    if (mScrollPreviousPointY - e2.getY() > 20
                            && Math.abs(distanceY) > 5) {
                        Log.d(TAG, "e1.getY() - e2.getY() = "
                                + (e1.getY() - e2.getY()));
                        Log.d(TAG, "Math.abs(distanceY) ="
                                + Math.abs(distanceY));
                        // Only e2 is passed, so the volume half-test uses just the current point.
                        // The brightness test needs both the start and the current point in the
                        // right half.
                        setVolume (true, e2, e2);
                        setBrightness(true, e1, e2);
                        mScrollPreviousPointY = e2.getY();
                        Log.e(TAG, "YOYO up");
                    }
                    if (mScrollPreviousPointY - e2.getY() < -20
                            && Math.abs(distanceY) > 5) {
                        try {
                            Log.d(TAG,
                                    "e1.getY() - e2.getY() = "
                                            + (e1.getY() - e2.getY()));
                            Log.d(TAG,
                                    "Math.abs(distanceY) ="
                                            + Math.abs(distanceY));
                            Log.e(TAG, "YOYO down");
                            setVolume (false, e2, e2);
                            setBrightness(false, e1, e2);
                            mScrollPreviousPointY = e2.getY();
                        } catch (NullPointerException e) {
                            Log.d(TAG, "NullPointerException");
                        }
                    }
                }
                return true;
            }
        }
    }

    /**
     * Constructor of MovieControllerOverlay, which takes a context as its
     * parameters.
     *
     * @param context The context of the application.
     */
    public MovieControllerOverlay(Context context) {
        super(context);
        mContext = context;
        handler = new Handler();
        startHidingRunnable = new Runnable() {
            @Override
            public void run() {
                startHiding();
            }
        };
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.player_out);
        hideAnimation.setAnimationListener(this);
        hide();
    }

    @Override
    protected void initWindowVideoView(Context context, FrameLayout.LayoutParams wrapContent) {
        mPopInfoView = createOverlayTextView(context);
        mPopInfoView.setTextSize(25);
        mPopInfoView.setTextColor(0xffcecece);
        Log.d(TAG, "textSize = " + mPopInfoView.getTextSize());
        addView(mPopInfoView, wrapContent);
        mPopInfoView.setVisibility(View.INVISIBLE);
        
		mLockView = new ImageView(context);

		mLockView.setImageResource(R.drawable.unlock);
		mLockView.setOnClickListener(this);
		mLockView.setClickable(true);
		addView(mLockView, wrapContent);

		mWindowVideo = new ImageView(context);
		mWindowVideo.setImageResource(R.drawable.smallscreem);
		mWindowVideo.setOnClickListener(this);
		mWindowVideo.setClickable(true);
		addView(mWindowVideo, wrapContent);

        mGestureDetector = new GestureDetector(context, new VideoGestureListener());
        mLocked = false;

        mSpeedControlView = LayoutInflater.from(context).inflate(R.layout.auto_speed_control, null);
        addView(mSpeedControlView, wrapContent);
        mSpeedControlLayout = (RelativeLayout) mSpeedControlView.findViewById(R.id.audio_speed_control);
        mSpeedControlSeekBar = (SeekBar) mSpeedControlView.findViewById(R.id.speed_control_seekbar);
        // The bar runs 0..700 and starts at 300, which maps to the "1.0" entry of mPlayback.
        mSpeedControlSeekBar.setMax(SEEKBAR_MAX_LENGTH);
        mSpeedControlSeekBar.setProgress(SEEKBAR_INIT_LENGTH);
        mAudioSpeedControlInfo = (TextView) findViewById(R.id.audio_speed_control_info);
        mAudioSpeedControlInfoLayout = (LinearLayout) findViewById(R.id.audio_speed_control_info_layout);
        mSpeedMinusButton = (Button) findViewById(R.id.speed_minus_button);
        mSpeedControlSeekBarLinearLayout = (LinearLayout)findViewById(R.id.speed_control_seekbar_layout);
	}

	@Override
	protected void setLoadingViewPadding(LinearLayout loadingView, int left, int top, int right, int bottom) {
		// The given offsets are not used; the loading view always gets only a 60 px bottom
		// padding.
		loadingView.setPadding(0, 0, 0, 60);
	}

    @Override
    protected void createTimeBar(Context context) {
        mTimeBar = new TimeBar(context, this);
    }

    private boolean hidden;

    /**
     * Hide the View only sets the private member hidden as true, this function
     * will not remove the View from its parent View.
     */
    @Override
    public void hide() {
        // Holds the state from before this call, so onHidden fires only on a shown-to-hidden
        // change, not on repeated hides.
        boolean needNotify = hidden;
        hidden = true;
        // The shared fade must go too: an invisible view with an animation still takes touches.
        cancelHiding();
        mLockView.setVisibility(View.INVISIBLE);
		mWindowVideo.setVisibility(View.INVISIBLE);
       
        mPopInfoView.setVisibility(View.INVISIBLE);
        mSpeedControlView.setVisibility(View.INVISIBLE);
        super.hide();

        if (mListener != null && needNotify != hidden) {
            mListener.onHidden();
        }
    }

    /**
     * Show the View sets the private member hidden as false.
     */
    @Override
    public void show() {
        if (!mLocked) {
            // While locked, show() does nothing; only showLock() and unLock() make controls
            // visible again.
            boolean needNotify = hidden;
            hidden = false;
            super.show();
            if (mListener != null && needNotify != hidden) {
                mListener.onShown();
            }
            maybeStartHiding();
        }
    }

    /**
     * Show the lock View and start the timer to hide it.
     */
    public void showLock() {
		Log.e(TAG, "showLock()");
		mLockView.setVisibility(View.VISIBLE);
        maybeStartHiding();
    }

    /**
     * Hide the lock View.
     */
    public void hideLock() {
		mLockView.setVisibility(View.INVISIBLE);
        mSpeedControlView.setVisibility(View.INVISIBLE);
        if (mListener != null) {
            mListener.onHidden();
        }
    }

    private final Animation hideAnimation;

    private final Handler handler;
    private final Runnable startHidingRunnable;

    /**
     * Any pending hide is dropped first. A new one is queued for 2.5 s only while playing, so
     * paused or loading controls stay up.
     */
    public void maybeStartHiding() {
        cancelHiding();
        if (mState == State.PLAYING) {
            handler.postDelayed(startHidingRunnable, 2500);
        }
    }

    private void startHiding() {
        startHideAnimation(mBackground);
        startHideAnimation(mTimeBar);
        
		startHideAnimation(mWindowVideo);
		startHideAnimation(mLockView);
		startHideAnimation(mPlayPauseReplayView);
		startHideAnimation(mPlayPreviousView);
		startHideAnimation(mPlayNextView);
    }

    private void startHideAnimation(View v) {
        // Only visible views animate, so hidden ones do not flash. All views share one Animation,
        // and its end callback hides the whole overlay.
        if (v.getVisibility() == View.VISIBLE) {
            v.startAnimation(hideAnimation);
        }
    }

    public void cancelHiding() {
        handler.removeCallbacks(startHidingRunnable);
        // Clearing the animations stops a fade already in progress as well as the queued one.
        mBackground.setAnimation(null);
        mTimeBar.setAnimation(null);
		mWindowVideo.setAnimation(null);
		mLockView.setAnimation(null);
		mPlayPauseReplayView.setAnimation(null);
		mPlayPreviousView.setAnimation(null);
		mPlayNextView.setAnimation(null);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * When the hideAnimation finished call, hide the Views.
     *
     * @param animation The Animation which reached its end.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // When locked, only the lock icon and speed control go away. hideLock always notifies
        // onHidden, even when already hidden.
        if (mLocked) {
            hideLock();
        } else {
            hide();
        }
    }

    /**
     * when a key event is triggered, if the View is not shown, then the
     * controller overlay will shown.
     *
     * @param keyCode  The value in event.getKeyCode().
     * @return true if the event was handled, or false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (hidden) {
            show();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * when a touch event is triggered, it is passed to the gesture detector,
     * which shows or hides the Views.
     *
     * @param event  The value in event.
     * @return always true, the event has been consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the base class takes are not passed to the gesture detector. All others are
        // consumed here too.
        if (super.onTouchEvent(event)) {
            return true;
        }
        mGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            cancelHiding();
            break;
        case MotionEvent.ACTION_UP:
            // The volume/brightness popup stays up 1 s after the finger lifts.
            handler.postDelayed(new Runnable() {
                public void run() {
                    // hide the mPopInfoView
                    mPopInfoView.setVisibility(View.INVISIBLE);
                }
            }, 1000);
            maybeStartHiding();
            break;
        default:
            break;
        }
        return true;
    }
     public void setSpeedControlListener(SeekBar.OnSeekBarChangeListener listener){
        mSpeedControlSeekBar.setOnSeekBarChangeListener(listener);
         }

    @Override
    protected void updateViews() {
        if (hidden) {
            return;
        }
        // Lock and window buttons are hidden while loading or after the end, and shown in every
        // other state.
        if (mState == State.LOADING || mState == State.ENDED) {
			mLockView.setVisibility(View.INVISIBLE);
			mWindowVideo.setVisibility(View.INVISIBLE);
        } else {
			mLockView.setVisibility(View.VISIBLE);
			mWindowVideo.setVisibility(View.VISIBLE);
        }

        super.updateViews();
    }
     /**
      * Toggles the speed panel, and moves its label only when opening it.
      */
     public void initSpeedControlBar(){
        if(mSpeedControlLayout.isShown()){
            mSpeedControlLayout.setVisibility(View.INVISIBLE);
        }else{
            mSpeedControlLayout.setVisibility(View.VISIBLE);
            updateSpeedControlBar();
        }
    }
    
      public void updateSpeedControlBar() {
        // Pixels per progress step over the track width not covered by the label. For a 800 px
        // bar, a 100 px label and max 700, sale is 1.0, so progress 300 shifts the label 300 px.
        float sale = (float) (mSpeedControlSeekBar.getWidth() - mAudioSpeedControlInfo
                .getWidth()) / mSpeedControlSeekBar.getMax();
        int pendingleft = (int) (mSpeedControlSeekBar.getProgress() * sale);
        updateShowSpeedViewLocation(mAudioSpeedControlInfoLayout, getSpeedControlSeekBarLinearLayoutLeft() + pendingleft);
        // Maps progress onto an index into mPlayback: 7 / max * progress, rounded. With max 700,
        // progress 300 gives 3.0, so "1.0"; 700 gives 7, so "2.0"; 0 gives 0, so "0.3". The 7 must
        // stay equal to mPlayback.length - 1 or the index runs past the array.
        float rate =  (float)(7) /mSpeedControlSeekBar.getMax() * mSpeedControlSeekBar.getProgress() ;
        showSpeedLevel(mPlayback[Math.round(rate)]); 
          
    }
    public int getSpeedControlSeekBarLinearLayoutLeft(){
        int left =mSpeedControlSeekBarLinearLayout.getLeft();
        return left;
    }

    
    /**
     * Only the left padding changes, which moves the speed label along the bar.
     */
    public void updateShowSpeedViewLocation(View view, int pendingLeft) {
        int paddingTop = view.getPaddingTop();
        int paddingBottom = view.getPaddingBottom();
        int paddingRight = view.getPaddingRight();
        view.setPadding(pendingLeft, paddingTop, paddingRight, paddingBottom);
    }
    
    public void showSpeedLevel(String text) {
        mAudioSpeedControlInfo.setText(text);
       
    }

    /**
     * layout components on the screen
     *
     * @param changed  This view has a new size or position.
     * @param left  Left position, relative to the parent.
     * @param top  Top position, relative to the parent.
     * @param right  Right position, relative to the parent.
     * @param bottom  Bottom position, relative to the parent.
     */
     @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int h = bottom - top;
        int w = right - left;
        // Positions differ by orientation; the speed panel gets wider side padding in landscape.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSpeedControlLayout.setPadding(150, 0, 150, 0);
            layoutView(mSpeedControlView, 0, 0, w, h, 0.1f, 0.05f);
            layoutView(mLockView, 0, 0, w, h, 0.9f, 0.25f);
			layoutView(mWindowVideo, 0, 0, w, h, 0.9f, 0.75f);
        } else {
            mSpeedControlLayout.setPadding(30, 0, 30, 0);
            layoutView(mSpeedControlView, 0, 0, w, h, 0.01f, 0.2f);
            layoutView(mLockView, 0, 0, w, h, 0.85f, 0.84f);
			layoutView(mWindowVideo, 0, 0, w, h, 0.16f, 0.845f);
        }
        // Runs 100 ms later, so the bar and label widths read by updateSpeedControlBar come from
        // this layout pass. A progress of 0 is first raised to 1; it still maps to the first
        // speed.
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if(mSpeedControlSeekBar.getProgress() == 0){
                    mSpeedControlSeekBar.setProgress(1);
                }
                updateSpeedControlBar();
            }
        }, 100);
    
        // The popup is centred in an area 260 px shorter than the overlay, so it sits above the
        // middle.
        layoutCenteredView(mPopInfoView, 0, 0, w, h - 260);
    }



    /**
    * layout views according to the setting
    *
    * @param view The view need to be laid out.
    * @param l Left position, relative to parent.
    * @param t Top position, relative to parent.
    * @param r Right position, relative to parent.
    * @param b Bottom position, relative to parent.
    * @param landRate The horizontal position ratio.
    * @param verticalRate The vertical position ratio.
    */
    private void layoutView(View view, int l, int t, int r, int b, float landRate,
            float verticalRate) {
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        // Places the view at a fraction of the free space. With a 1000 px parent, a 100 px view
        // and rate 0.9, the left edge is 810.
        int vl = (int) ((r - l - w) * landRate);
        int vt = (int) ((b - t - h) * verticalRate);
        view.layout(vl, vt, vl + w, vt + h);
    }

    /**
     * To calculate the brightness scrolling operations
     * @param e1,  Send started touch screen event
     * @param e2,  Send ended touch screen event
     * @param brightnessUp,  The brightness is increased or decreased
     */
	public void setBrightness(boolean brightnessUp, MotionEvent e1, MotionEvent e2) {
        // The context must be an Activity; the casts here and in setVolume fail otherwise.
        Activity mActivity = (Activity) mContext;
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        WindowManager wm = mActivity.getWindowManager();
        int windowWidth = wm.getDefaultDisplay().getWidth();
        Log.e(TAG, "YOYO lp.screenBrightness_old = " + lp.screenBrightness);
         
        int brightValue = 0;  
        try {  
             brightValue = android.provider.Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);  
             int mode = android.provider.Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);  
             Log.d(TAG, "brightValue = "+brightValue + ";mode =" + mode );  
        } catch (Settings.SettingNotFoundException e) {  
        	Log.d(TAG, " SettingNotFoundException ");
             e.printStackTrace();  
        }  
        // -1 means the window follows the system brightness. It is seeded from the 0..255 system
        // value, e.g. 128 gives about 0.50. If the setting is missing, brightValue stays 0.
        if(-1 == lp.screenBrightness)
        {
             lp.screenBrightness =  brightValue/255.0f;   
            Log.d(TAG, "getAutoBrightness = " +lp.screenBrightness);
        }
        
        // Each step is 1/15. The value is held between 1/15 and 1.0, so a scroll never blanks the
        // screen. The popup shows the truncated fifteenths, e.g. 1.0 gives "15/15".
        if (e2.getX() * 2 > windowWidth && e1.getX() * 2 > windowWidth) {
			//only scrolls on the right half of the screen change the brightness
            if (brightnessUp) {
                //up ,brightness increased.
                if ((lp.screenBrightness + 1.0f / 15) >= 1.0f) {
                    lp.screenBrightness = 1.0f;
                } else {
					lp.screenBrightness += (1.0f / 15);
                }
            } else {
                //down ,brightness reduced
				if ((lp.screenBrightness - 1.0f / 15) <= 1.0f / 15) {
					//keep the brightness at no less than 1/15
					lp.screenBrightness = 1.0f / 15;
                } else {
					lp.screenBrightness -= (1.0f / 15);
                }
                Log.e(TAG, "YOYO down");
            }
            Log.e(TAG, "YOYO lp.screenBrightness_new = " + lp.screenBrightness);
            mActivity.getWindow().setAttributes(lp);
            int screenbrightness = (int)(lp.screenBrightness*15);
            Log.e(TAG, "screenbrightness =" + screenbrightness);
            mPopInfoView.setText(getResources().getString(R.string.popup_info_brightness)
                    + screenbrightness + "/15");
            mPopInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * To calculate the volume scrolling operations
     * @param e1,  Send started touch screen event
     * @param e2,  Send ended touch screen event
     * @param volumeUp,  The volume is increased or decreased
     */
	public void setVolume(boolean volumeUp, MotionEvent e1, MotionEvent e2) {

        Activity mActivity = (Activity) mContext;
        AudioManager audioManager = (AudioManager) mContext.
                getSystemService(Context.AUDIO_SERVICE);

        int current = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        WindowManager wm = mActivity.getWindowManager();
        Log.d(TAG, "YOYO current=" + current + ", max=" + max);

        int windowWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "YOYO windowWidth=" + windowWidth);

        if ((e2.getX() * 2 < windowWidth) && (e1.getX() * 2 < windowWidth)) {
            //only scrolls on the left half of the screen change the volume
            if (volumeUp) {
                //up ,volume increased.
                if (current < max) {
                    current++;
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE,
                            0);
                }
            } else {
                //down ,volume reduced
                if (current > 0) {
                    current--;
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER,
                            0);
                }
            }
            Log.d(TAG, "setVolume current=" + current + ", max=" + max);
            mPopInfoView.setText(getResources().getString(R.string.popup_info_volume)
                    + current + "/" + max);
            mPopInfoView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * when the view is clicked, if click the lock button, then the controller
     * overlay will lock or unlock.
     *
     * @param view  The view which was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view == mLockView) {
            if (mLocked) {
                unLock();
                 mLockView.setImageResource(R.drawable.unlock);
            } else {
                lock();
                 mLockView.setImageResource(R.drawable.lock);
            }
        } else if (view == mWindowVideo) {
            
        	// The home screen is started first. The window view and finishing the player follow
        	// 200 ms later, and are skipped if no listener is set.
        	Intent mIntent = new Intent("android.intent.action.MAIN");
    		mIntent.addCategory("android.intent.category.HOME"); 
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(mIntent); 

            handler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    if(null != mListener){
                        mListener.showWindowView();
                        mListener.finishMovieActivity();
                    }
                    
                }
            }, 200);
            
        } 
        super.onClick(view);
    }

    /**
     * Lock the Views and do not response to any operation expect unlock it. All
     * the Views will be hidden.
     */
    public void lock() {
        mLocked = true;
        hide();
    }

    /**
     * Unlock the Views and show the controller View. All hidden Views will be
     * shown.
     */
	public void unLock() {
        mLocked = false;
        show();
    }

    /**
     * Get the lock status of these Views.
     *
     * @return true if these Views are locked, or false.
     */
	public boolean getLockStatus() {
        return mLocked;
    }
    /**
     * Enable or disable the windowed video button.
     * 
     * @param enable  true to enable it, or false.
     */
	public void setWindowVideoEnable(boolean enable) {
        // mWindowVideo may still be null here, so only the flag is kept until the view exists.
        if (mWindowVideoEnable != enable) {
            mWindowVideoEnable = enable;
            if (mWindowVideo != null) {
                mWindowVideo.setEnabled(mWindowVideoEnable);
            }
        }
    }

    /**
     * show the Views when the player is paused. If the View has already locked,
     * only the lock View is shown.
     */
    @Override
    public void showPaused() {
        // While locked, only the state is recorded and the lock icon shown. Since hiding is queued
        // only while playing, that icon stays visible.
        if (mLocked) {
            mState = State.PAUSED;
            showLock();
        } else {
            super.showPaused();
        }
    }
}
