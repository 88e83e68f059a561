/*
 * Builds a frame of video controls in the constructor and lays them out by hand. A translucent
 * background, the subclass's time bar along the bottom, a centred play/pause/replay button with
 * previous and next beside it, and loading, error, live and guide views make up the frame. The
 * show* methods record a State and call updateViews, which picks the centre icon and the visible
 * buttons from that state and mCanReplay. hide takes away the buttons, background and bar but
 * keeps the frame visible and focused. Clicks and time-bar scrubbing go to the
 * ControllerOverlay.Listener, and are ignored until setListener has been called.
 */
package com.melrolia.gallery.app;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.gallery.R;

/**
 * The player's controls: a time bar, play/pause/replay with previous and next, the loading,
 * error and live indicators and the first-run guide. Subclasses add their own views in
 * initWindowVideoView and make the time bar in createTimeBar.
 */
public abstract class CommonControllerOverlay extends FrameLayout implements
        View.OnClickListener, TimeBar.Listener {

    protected enum State {
        PLAYING, PAUSED, ENDED, ERROR, LOADING
    }

    /**
     * Pixels of padding around the loading view and above and below overlay text, and the live
     * label's offset from the top-left corner.
     */
    private static final int PADDING = 15;

    protected ControllerOverlay.Listener mListener;
    protected final View mBackground;
    protected TimeBar mTimeBar;
    protected final LinearLayout mLoadingView;
    protected final TextView mErrorView;
    protected final TextView mLiveView;
    protected final ImageView mPlayPauseReplayView;
    protected final ImageView mPlayPreviousView;
    protected final ImageView mPlayNextView;
    protected final View mOOBView;
    /**
     * Starts at LOADING; in this class only the show* methods change it, and updateViews and
     * onClick read it.
     */
    protected State mState;
    /**
     * When false, an ended video shows no replay button and clicks on that button are ignored.
     */
    protected boolean mCanReplay = true;

    public CommonControllerOverlay(Context context) {
        super(context);
        mState = State.LOADING;
        LayoutParams wrapContent =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams matchParent =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mBackground = new View(context);
        // ARGB black at alpha 0x66, about 40% opaque, dims the video behind the controls.
        mBackground.setBackgroundColor(0x66000000);
        addView(mBackground, matchParent);

        // createTimeBar must assign mTimeBar before the addView below. This runs inside the
        // superclass constructor, so a subclass's own field initializers have not run yet.
        createTimeBar(context);
        addView(mTimeBar, wrapContent);

        mLoadingView = new LinearLayout(context);
        mLoadingView.setOrientation(LinearLayout.VERTICAL);
        mLoadingView.setGravity(Gravity.CENTER_HORIZONTAL);
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        mLoadingView.addView(spinner, wrapContent);
        TextView loadingText = createOverlayTextView(context);
        loadingText.setText(R.string.loading_video);
        mLoadingView.addView(loadingText, wrapContent);
        setLoadingViewPadding(mLoadingView, PADDING, PADDING, PADDING, PADDING);
        mLoadingView.setVisibility(View.INVISIBLE);
        addView(mLoadingView, wrapContent);

        // Each button is added to the frame inside createButton with this as its click listener,
        // and onClick tells them apart by identity.
        mPlayPauseReplayView = createButton(context, R.drawable.vidcontrol_play, wrapContent);
        mPlayPreviousView = createButton(context, R.drawable.btn_previous, wrapContent);
        mPlayNextView = createButton(context, R.drawable.btn_next, wrapContent);

        mErrorView = createOverlayTextView(context);
        mErrorView.setVisibility(View.INVISIBLE);
        addView(mErrorView, matchParent);

        mLiveView = createOverlayTextView(context);
        mLiveView.setVisibility(View.INVISIBLE);
        addView(mLiveView, wrapContent);

        // This frame is passed only so the guide gets layout params; it is attached by the addView
        // that follows.
        mOOBView = LayoutInflater.from(context).inflate(R.layout.movie_oob, this, false);
        mOOBView.setVisibility(View.GONE);
        addView(mOOBView);

        // Runs last, so the subclass's views are added after, and drawn over, all of the above.
        initWindowVideoView(context, wrapContent);
        setLayoutParams(matchParent);
    }

    private ImageView createButton(Context context, int image, LayoutParams params) {
        ImageView view = new ImageView(context);
        view.setImageResource(image);
        view.setOnClickListener(this);
        view.setFocusable(true);
        view.setClickable(true);
        addView(view, params);
        return view;
    }

    protected TextView createOverlayTextView(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setPadding(0, PADDING, 0, PADDING);
        return view;
    }

    /** Adds the subclass's views; called at the end of the constructor. */
    protected void initWindowVideoView(Context context, LayoutParams wrapContent) {
    }

    protected void setLoadingViewPadding(LinearLayout loadingView, int left, int top, int right,
            int bottom) {
        loadingView.setPadding(left, top, right, bottom);
    }

    /** Sets mTimeBar. */
    protected abstract void createTimeBar(Context context);

    public void setListener(ControllerOverlay.Listener listener) {
        mListener = listener;
    }

    public void setCanReplay(boolean canReplay) {
        mCanReplay = canReplay;
    }

    public View getView() {
        return this;
    }

    public void showPlaying() {
        mState = State.PLAYING;
        showMainView(mPlayPauseReplayView);
    }

    public void showPaused() {
        mState = State.PAUSED;
        showMainView(mPlayPauseReplayView);
    }

    public void showEnded() {
        mState = State.ENDED;
        showMainView(mPlayPauseReplayView);
    }

    public void showLoading() {
        mState = State.LOADING;
        showMainView(mLoadingView);
    }

    public void showErrorMessage(String message) {
        mState = State.ERROR;
        mErrorView.setText(message);
        showMainView(mErrorView);
    }

    private void showMainView(View view) {
        // Shows the loading or error view when it is the one passed; when the button view is
        // passed, neither shows.
        mLoadingView.setVisibility(view == mLoadingView ? View.VISIBLE : View.INVISIBLE);
        mErrorView.setVisibility(view == mErrorView ? View.VISIBLE : View.INVISIBLE);
        show();
    }

    public void setTimes(int currentTime, int totalTime, int trimStartTime, int trimEndTime) {
        mTimeBar.setTime(currentTime, totalTime, trimStartTime, trimEndTime);
    }

    /** info: 1 for a live stream (no duration), 0 while unknown, 2 for a video with a length. */
    public void setPlayingInfo(int info, Context context) {
        // Only 1 shows the label; 0, 2 and any other value hide it.
        if (info == 1) {
            mLiveView.setText(context.getString(R.string.live));
            mLiveView.setVisibility(View.VISIBLE);
        } else {
            mLiveView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns one of the View visibility constants, not a boolean.
     */
    public int isLoadingVisible() {
        return mLoadingView.getVisibility();
    }

    public int getOOBViewVisibility() {
        return mOOBView.getVisibility();
    }

    public void showOOBView() {
        mOOBView.setVisibility(View.VISIBLE);
    }

    public void hideOOBView() {
        mOOBView.setVisibility(View.GONE);
    }

    public void show() {
        updateViews();
        setVisibility(View.VISIBLE);
        // The frame is unfocusable while the controls show; hide does the reverse and takes focus
        // itself.
        setFocusable(false);
    }

    public void hide() {
        mPlayPauseReplayView.setVisibility(View.INVISIBLE);
        mPlayPreviousView.setVisibility(View.INVISIBLE);
        mPlayNextView.setVisibility(View.INVISIBLE);
        mBackground.setVisibility(View.INVISIBLE);
        mTimeBar.setVisibility(View.INVISIBLE);
        // The frame stays visible; the loading, error, live and guide views keep their state, and
        // the hidden controls come back through show.
        setVisibility(View.VISIBLE);
        setFocusable(true);
        requestFocus();
    }

    protected void updateViews() {
        mBackground.setVisibility(View.VISIBLE);
        mTimeBar.setVisibility(View.VISIBLE);
        // PAUSED shows play and PLAYING shows pause; ENDED, LOADING and ERROR show the reload
        // icon, though updateViews hides the button in LOADING and ERROR.
        mPlayPauseReplayView.setImageResource(mState == State.PAUSED ? R.drawable.vidcontrol_play
                : mState == State.PLAYING ? R.drawable.vidcontrol_pause
                : R.drawable.ic_vidcontrol_reload);
        // For example, ENDED with mCanReplay false hides the centre button but leaves previous and
        // next visible.
        boolean button = mState == State.PLAYING || mState == State.PAUSED
                || (mState == State.ENDED && mCanReplay);
        mPlayPauseReplayView.setVisibility(button ? View.VISIBLE : View.INVISIBLE);
        int nav = (mState == State.LOADING || mState == State.ERROR) ? View.INVISIBLE : View.VISIBLE;
        mPlayPreviousView.setVisibility(nav);
        mPlayNextView.setVisibility(nav);
        requestLayout();
    }

    @Override
    public void onClick(View view) {
        if (mListener == null) {
            return;
        }
        if (view == mPlayPauseReplayView) {
            // In ENDED the button means replay; in LOADING or ERROR a click does nothing.
            if (mState == State.ENDED) {
                if (mCanReplay) {
                    mListener.onReplay();
                }
            } else if (mState == State.PAUSED || mState == State.PLAYING) {
                mListener.onPlayPause();
            }
        } else if (view == mPlayPreviousView) {
            mListener.onPlayPrevious();
        } else if (view == mPlayNextView) {
            mListener.onPlayNext();
        }
    }

    @Override
    public void onScrubbingStart() {
        if (mListener != null) {
            mListener.onSeekStart();
        }
    }

    @Override
    public void onScrubbingMove(int time) {
        if (mListener != null) {
            mListener.onSeekMove(time);
        }
    }

    @Override
    public void onScrubbingEnd(int time, int trimStartTime, int trimEndTime) {
        if (mListener != null) {
            mListener.onSeekEnd(time, trimStartTime, trimEndTime);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        mBackground.layout(0, 0, w, h);
        mOOBView.layout(0, 0, w, h);
        mErrorView.layout(0, 0, w, h);
        // The bar takes its measured height at the bottom edge: a 1080-high frame with a 60-high
        // bar places it at 1020..1080.
        int barHeight = mTimeBar.getMeasuredHeight();
        mTimeBar.layout(0, h - barHeight, w, h);
        layoutCenteredView(mPlayPauseReplayView, 0, 0, w, h);
        // Previous and next sit one and a half button widths either side of the centre.
        int offset = 3 * mPlayPauseReplayView.getMeasuredWidth();
        // With w = 1000 and a 100-wide centre button the offset is 300, so previous is centred in
        // 0..700 at 350 and next in 300..1000 at 650.
        layoutCenteredView(mPlayPreviousView, 0, 0, w - offset, h);
        layoutCenteredView(mPlayNextView, offset, 0, w, h);
        layoutCenteredView(mLoadingView, 0, 0, w, h);
        mLiveView.layout(PADDING, PADDING, PADDING + mLiveView.getMeasuredWidth(),
                PADDING + mLiveView.getMeasuredHeight());
    }

    /**
     * Integer division rounds the centring down: a 101-wide view in 0..200 gets left edge 49.
     */
    protected void layoutCenteredView(View view, int l, int t, int r, int b) {
        int cw = view.getMeasuredWidth();
        int ch = view.getMeasuredHeight();
        int cl = (r - l - cw) / 2 + l;
        int ct = (b - t - ch) / 2 + t;
        view.layout(cl, ct, cl + cw, ct + ch);
    }
}
