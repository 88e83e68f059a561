/*
 * Draws a horizontal bar between two time labels, filled with the played part and a knob up to the
 * current time, and turns drags on the bar into scrub callbacks. setTime feeds in the player's
 * position and length while no drag is going on. During a drag, the touch position sets
 * mCurrentTime instead and setTime is ignored. Sizes are given in dp and converted with the
 * display density. Touches are declined when there is no listener or no positive total time.
 */
package com.melrolia.gallery.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melrolia.gallery.util.GalleryUtils;

/** A progress bar with the played and total time; dragging it scrubs the video. */
public class TimeBar extends View {

    public interface Listener {
        void onScrubbingStart();
        void onScrubbingMove(int time);
        void onScrubbingEnd(int time, int trimStartTime, int trimEndTime);
    }

    private static final int TEXT_SIZE_DP = 14;
    private static final int BAR_HEIGHT_DP = 4;
    private static final int KNOB_RADIUS_DP = 8;
    private static final int PADDING_DP = 8;

    private final Listener mListener;
    private final Paint mBarPaint = new Paint();
    private final Paint mPlayedPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBar = new Rect();
    private final float mDensity;
    private int mCurrentTime;
    private int mTotalTime;
    /**
     * True from a touch down near the bar until the matching up or cancel; while it is set,
     * setTime changes nothing.
     */
    private boolean mScrubbing;

    public TimeBar(Context context, Listener listener) {
        this(context, null, listener);
    }

    /** Inflated from a layout: shows the time, without scrubbing. */
    public TimeBar(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    private TimeBar(Context context, AttributeSet attrs, Listener listener) {
        super(context, attrs);
        mListener = listener;
        mDensity = context.getResources().getDisplayMetrics().density;
        mBarPaint.setColor(0xff808080);
        mPlayedPaint.setColor(0xff3f7fbf);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(TEXT_SIZE_DP * mDensity);
    }

    public void setTime(int currentTime, int totalTime, int trimStartTime, int trimEndTime) {
        if (mScrubbing) {
            return;
        }
        mCurrentTime = currentTime;
        mTotalTime = totalTime;
        invalidate();
    }

    private int px(int dp) {
        // Rounds to the nearest pixel. For example, 4 dp at density 2.625 is 10.5, plus 0.5 gives
        // 11 px.
        return (int) (dp * mDensity + 0.5f);
    }

    private String timeText(int ms) {
        // Negative times show as zero, and milliseconds are cut to whole seconds before
        // formatting, so 61999 ms is passed on as 61.
        return GalleryUtils.formatDuration(getContext(), Math.max(ms, 0) / 1000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for one text line plus padding above and below, and at least the knob's diameter,
        // within what the parent's spec allows.
        int height = (int) (mTextPaint.getFontSpacing()) + 2 * px(PADDING_DP);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(height, 2 * px(KNOB_RADIUS_DP)), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Each side reserves padding on both sides of a label as wide as 0:00:00. The bar takes
        // the width left between the two labels and is centered vertically.
        int textWidth = (int) mTextPaint.measureText("0:00:00");
        int pad = px(PADDING_DP);
        int y = (bottom - top) / 2;
        mBar.set(2 * pad + textWidth, y - px(BAR_HEIGHT_DP) / 2,
                right - left - 2 * pad - textWidth, y + px(BAR_HEIGHT_DP) / 2);
    }

    private int playedX() {
        if (mTotalTime <= 0) {
            return mBar.left;
        }
        // Maps the time linearly onto the bar, clamped at its right end. The long product keeps
        // width times milliseconds from overflowing int. Example: a width of 500 and 30000 of
        // 120000 ms gives left + 125.
        return mBar.left + (int) ((long) mBar.width() * Math.min(mCurrentTime, mTotalTime) / mTotalTime);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(mBar, mBarPaint);
        int x = playedX();
        canvas.drawRect(mBar.left, mBar.top, x, mBar.bottom, mPlayedPaint);
        canvas.drawCircle(x, mBar.centerY(), px(KNOB_RADIUS_DP), mPlayedPaint);
        // Subtracting the mean of ascent and descent centers the text vertically on the bar's
        // center line.
        float baseline = mBar.centerY() - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
        int pad = px(PADDING_DP);
        canvas.drawText(timeText(mCurrentTime), pad, baseline, mTextPaint);
        String total = timeText(mTotalTime);
        // The total time is right-aligned, one padding from the view's right edge.
        canvas.drawText(total, getWidth() - pad - mTextPaint.measureText(total), baseline, mTextPaint);
    }

    private void scrubTo(float x) {
        // Turns x into a fraction of the bar, clamped to 0..1, so drags past either end give 0 or
        // the total time. The max with 1 avoids dividing by zero before layout. Example: left 100,
        // width 400 and x 300 give 0.5, which is half the total.
        float f = (x - mBar.left) / Math.max(mBar.width(), 1);
        f = Math.max(0f, Math.min(1f, f));
        mCurrentTime = (int) (f * mTotalTime);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener == null || mTotalTime <= 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down up to one knob radius beyond either end of the bar still starts a scrub;
                // a down farther out is declined.
                int slop = px(KNOB_RADIUS_DP);
                if (x < mBar.left - slop || x > mBar.right + slop) {
                    return false;
                }
                mScrubbing = true;
                mListener.onScrubbingStart();
                scrubTo(x);
                mListener.onScrubbingMove(mCurrentTime);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mScrubbing) {
                    return false;
                }
                scrubTo(x);
                mListener.onScrubbingMove(mCurrentTime);
                return true;
            // Up and cancel both end the drag at the last touch position and report it, with both
            // trim bounds sent as 0.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mScrubbing) {
                    return false;
                }
                scrubTo(x);
                mScrubbing = false;
                mListener.onScrubbingEnd(mCurrentTime, 0, 0);
                return true;
            default:
                return false;
        }
    }
}
