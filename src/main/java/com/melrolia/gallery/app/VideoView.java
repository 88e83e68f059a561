/*
 * Wraps a MediaPlayer and tracks its state in a few fields. mPrepared says whether calls may go to
 * the player, while mTargetPlaying and mSeekWhenPrepared record requests made before that, which
 * onPrepared then applies. openVideo first releases any old player and then builds a new one for
 * mUri, so setVideoURI and resume both start fresh. The surface may appear before or after the
 * player, and whichever comes second connects the two. Player events pass through internal
 * listeners that update this state and then forward to the caller's listeners.
 */
package com.melrolia.gallery.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melrolia.gallery.R;

import java.io.IOException;

/**
 * Plays a video with a MediaPlayer on a SurfaceView. Besides the usual controls it hands out its
 * MediaPlayer (getMediaPlayer) and shows the video either fitted to the view or stretched over
 * it (scaleVideo).
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "VideoView";

    private Uri mUri;
    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private boolean mPrepared;
    /**
     * Records whether the caller wants playback. start() before preparation sets it, and
     * onPrepared then starts the player; pause, completion, errors and stopPlayback clear it.
     */
    private boolean mTargetPlaying;
    /**
     * A seek asked for while no prepared player exists, applied once in onPrepared; 0 means none
     * is pending.
     */
    private int mSeekWhenPrepared;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mFullScale;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        // A new video starts from its beginning, discarding any seek still pending for the
        // previous one.
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
    }

    private void openVideo() {
        release(false);
        if (mUri == null) {
            return;
        }
        // The field is set before the try, so if setup fails the player stays reachable for a
        // later release.
        MediaPlayer mp = new MediaPlayer();
        mMediaPlayer = mp;
        mp.setOnPreparedListener(mPreparedListener);
        mp.setOnCompletionListener(mCompletionListener);
        mp.setOnErrorListener(mErrorListener);
        mp.setOnInfoListener(mInfoListener);
        mp.setOnVideoSizeChangedListener(mSizeChangedListener);
        try {
            mp.setDataSource(getContext(), mUri);
            if (mSurfaceHolder != null) {
                // Without a surface yet, the display is attached later in surfaceCreated.
                mp.setDisplay(mSurfaceHolder);
            }
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation ends asynchronously in mPreparedListener. Until then isInPlaybackState
            // is false, and control calls are only recorded.
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "Unable to open " + mUri, e);
            // Setup failures take the same error path as playback errors, so they reach the
            // caller's listener or the dialog.
            mErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        // suspend passes false and keeps mTargetPlaying, so resume plays again; stopPlayback
        // passes true and drops it.
        if (clearTargetState) {
            mTargetPlaying = false;
        }
    }

    private final MediaPlayer.OnPreparedListener mPreparedListener =
            new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mPrepared = true;
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            // The caller's listener runs before the pending seek and start. If it calls pause(),
            // that clears mTargetPlaying and playback does not begin.
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mSeekWhenPrepared != 0) {
                mp.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = 0;
            }
            if (mTargetPlaying) {
                mp.start();
            }
            // The video size is known now, so layout is requested again to apply it.
            requestLayout();
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener =
            new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mTargetPlaying = false;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            mTargetPlaying = false;
            // If the caller's listener returns true, it has handled the error. Otherwise a dialog
            // that back cannot dismiss is shown, and its OK button finishes the hosting activity
            // when the context is one.
            if (mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra)) {
                return true;
            }
            new AlertDialog.Builder(getContext()).setMessage(R.string.video_err).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getContext() instanceof Activity) {
                                ((Activity) getContext()).finish();
                            }
                        }
                    }).show();
            return true;
        }
    };

    private final MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener =
            new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            requestLayout();
        }
    };

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mPrepared;
    }

    /** The MediaPlayer this view plays with, or null while it has none. */
    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /** full: stretch the video over the whole view; otherwise fit it, keeping its shape. */
    public void scaleVideo(boolean full) {
        mFullScale = full;
        requestLayout();
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
        }
        mTargetPlaying = true;
    }

    public void pause() {
        // isPlaying is only asked of a prepared player.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        mTargetPlaying = false;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public boolean canPause() {
        return true;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            // A direct seek cancels any seek still pending from before preparation.
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // -1 means the duration is not known yet.
        return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
    }

    /** Lets the player go, keeping the video and whether it should play, until resume(). */
    public void suspend() {
        release(false);
    }

    public void resume() {
        openVideo();
    }

    public void stopPlayback() {
        release(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the offered size under AT_MOST and EXACTLY specs, and uses the
        // video size only when the spec is unspecified.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (!mFullScale && mVideoWidth > 0 && mVideoHeight > 0) {
            // Fit the video inside the space, keeping its aspect ratio.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is kept so that a player created later in openVideo can attach to it.
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is detached here, so it no longer holds the destroyed surface.
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }
}
