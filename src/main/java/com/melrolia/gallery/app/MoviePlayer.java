/*
 * Plays one video in a full-screen view and keeps the controller overlay, subtitles, bookmark,
 * speed control and a small streaming-status table in step with it. The constructor wires the
 * video view's listeners, then either restores saved state, seeks to a given position, asks
 * whether to resume from a bookmark, or starts fresh. The activity drives onPause, onResume,
 * onSaveInstanceState and onDestroy, while overlay callbacks come in through
 * ControllerOverlay.Listener. Repeating work runs as runnables on one Handler: a progress ticker,
 * a buffering poll and two subtitle updaters, and every one of them is dropped in onPause and
 * onError. The static URI and live flag let other classes ask about the current stream without
 * holding an instance.
 */
package com.melrolia.gallery.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.melrolia.gallery.R;
import com.melrolia.gallery.common.ApiHelper;
import com.melrolia.gallery.data.FIHGalleryAddon;
import com.melrolia.gallery.provider.GalleryDatabaseHelper;
import com.melrolia.gallery.util.GalleryUtils;
import com.lanlaza.NexSubtitle;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Receives error, completion, prepared and info events from the video view and control events from
 * the overlay, since the constructor registers this instance as the listener for each.
 */
public class MoviePlayer implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, ControllerOverlay.Listener,
        MediaPlayer.OnPreparedListener,MediaPlayer.OnInfoListener{
	/**
	 * Interface token and command code written, in that order, into the request parcel used by
	 * setPlaybackSpeed when the reflective setSpeed call is not taken.
	 */
	private static final String IMEDIA_PLAYER = "android.media.IMediaPlayer";
	private static final int INVOKE_PLAYBACK_RATE = 1313171537;
	private static final String TAG = "MoviePlayer";
    /**
     * Bundle keys read in the constructor and written in onSaveInstanceState; the state is stored
     * as the enum constant's name.
     */
    private static final String KEY_VIDEO_POSITION = "video-position";
    private static final String KEY_VIDEO_STATE = "video_state";
    private static final String KEY_RESUMEABLE_TIME = "resumeable-timeout";
    /**
     * Broadcast action and extra sent once by the constructor to ask a music service to pause
     * before the video starts.
     */
    private static final String SERVICECMD = "com.android.music.musicservicecommand";
    private static final String CMDNAME = "command";
    private static final String CMDPAUSE = "pause";
    /**
     * Delay in milliseconds before the video view is made visible after construction.
     */
    private static final long BLACK_TIMEOUT = 200;
    private static final long RESUMEABLE_TIMEOUT = 3 * 60 * 1000; // 3 mins
    /**
     * Static so that isLiveStreaming can read it without an instance; playlist navigation replaces
     * it with the next or previous file URI.
     */
    public static Uri mUri;
    // If we resume the acitivty with in RESUMEABLE_TIMEOUT, we will keep
    // playing.
    // Otherwise, we pause the player.

    private final Context mContext;
    /**
     * Created on the constructing thread, so every posted runnable runs there; onPause and onError
     * clear all of its callbacks at once.
     */
    private final Handler mHandler = new Handler();
    private final VideoView mVideoView;
    private final Bookmarker mBookmarker;
    private final View mRootView;

    /**
     * Looks for a subtitle file named like the video in the video's folder, off the UI thread,
     * then opens it on the UI thread when found. On success it also leaves the file's absolute
     * path in m_subtitlepath for openSubTitle.
     */
    public class CheckExistSubtitleTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params) {
        	Log.d(TAG,"+ checkSubTitleExist()");
        	
    		String path = null;
    		String name = null;
    		String subitlePath = null;
    		String scheme = mUri.getScheme();
    		Boolean retVal = false;
    		
    		// For content URIs the file path comes from the DATA column of the first row; a failed
    		// query ends the search with false.
    		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
    			Cursor videocursor = null;
    			try {
    				videocursor = mContext.getContentResolver().query(mUri,
    						new String[] { MediaStore.Video.VideoColumns.DATA }, null,
    						null, null);
    			} catch (Exception e) {
    				Log.d(TAG, "query fail");
    				isExistSubtitle = false;
    				retVal = isExistSubtitle;

    				return retVal;
    			}

    			if (videocursor != null && videocursor.getCount() > 0) {
    				videocursor.moveToFirst();
    				int colIndex = videocursor
    						.getColumnIndex(MediaStore.Video.Media.DATA);
    				path = videocursor.getString(colIndex);
    			}
    			if (videocursor != null) {
    				videocursor.close();
    			}
    			Log.d(TAG, "path =" + path);

    			if (path == null) {
    			    retVal = false;
    			    return retVal;
    			} else {
    				// Splits the path into a folder that keeps its trailing slash and a name
    				// without extension, e.g. "/sdcard/Movies/trip.mp4" gives folder
    				// "/sdcard/Movies/" and name "trip".
    				int indexDot = -1;
    				int indexSlash = path.lastIndexOf('/');
    				indexSlash++;
    				indexDot = path.lastIndexOf('.');
    				Log.d(TAG, "indexDot =" + indexDot);
    				// No dot at all, or a dot only inside the folder part as in
    				// "/sdcard/.hidden/clip", means there is no extension to strip, so no subtitle
    				// is searched for.
    				if(indexDot<0||indexSlash>indexDot)
    				{
    					retVal = false;
    					return retVal;
    				}else
    				{
    				name = path.substring(indexSlash, indexDot);
    				Log.d(TAG, "name = " + name);
    				subitlePath = path.substring(0, indexSlash);
    				}
    			}
    		} else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {

    			// File URIs give the path directly and are split the same way as content URIs.
    			path = mUri.getPath();
    			if (path == null) {
    			    retVal = false;
    			    return retVal;
    			} else {
    				int indexDot = -1;
    				int indexSlash = path.lastIndexOf('/');
    				indexSlash++;
    				indexDot = path.lastIndexOf('.');
    				if(indexDot<0||indexSlash>indexDot)
    				{
    					retVal = false;
    					return retVal;
    				}else
    				{
    				name = path.substring(indexSlash, indexDot);
    				subitlePath = path.substring(0, indexSlash);
    				}
    			}
    		}else
    		{
    		    // Any other scheme, such as http or rtsp, never gets a subtitle.
    		    retVal = false;
    		    return retVal;
    		}
    		Log.d(TAG,"subitlePath = "+subitlePath);
    		final String baseName = name;
    		File f1 = new File(subitlePath);
            // Look for "<video name>.srt" next to the video
            File[] tempList = f1.listFiles(new FilenameFilter(){
                        // Accepts a name only when the part before its last dot equals the video
                        // name and the extension is "srt" in any case: "trip.srt" and "trip.SRT"
                        // match, "trip.en.srt" does not, because "trip.en" is compared.
                        public boolean accept(File dir, String filename){
                            if(filename != null){
                                int dot = filename.lastIndexOf('.');
                                if(-1 != dot) {
                                    if(!(filename.contains(baseName)))
                                        return false;
                                    String subpre = filename.substring(0,dot);
                                    if(subpre==null||!subpre.equals(baseName))
                                        return false;
                                    
                                    String subpost = filename.substring(dot + 1);
                                    if(subpost==null)
                                        return false;
                                    
                                    String subpostLow=subpost.toLowerCase();
                                    if(subpostLow.equals("srt"))
                                        return true;
                                }
                            }
                            return false;
                            }
                        });

            if(tempList == null){
                Log.d(TAG," no subtitle file");
                retVal = false;
            }else if(tempList.length != 0){
                File subtitlefile = tempList[0];
                m_subtitlepath = subtitlefile.getAbsolutePath();
                Log.d(TAG,"m_subtitlepath = "+m_subtitlepath);
                retVal = true;
            }
            return retVal;
        }
        
        /**
         * Runs on the UI thread, so it can build the subtitle object, set the activity's listener
         * and refresh the options menu.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            isExistSubtitle = result;
            Log.d(TAG,"isExistSubtitle = "+isExistSubtitle);
            
            if(isExistSubtitle) {                   
            	if (MovieActivity.isSupportSubtitle) {
            		m_subtitle = new NexSubtitle();
            		mMovieActivity.setSubtitleListener();
            		// openSubTitle starts the subtitle at the cached position, so a paused video
            		// also needs the subtitle paused right away.
            		openSubTitle();
                    if(!mVideoView.isPlaying()) {
                        pauseSubTitle();
                    }
                    mMovieActivity.invalidateOptionsMenu();
                }
            }else{
                    // With no matching file the activity is told to clear any subtitle it shows.
                    mMovieActivity.clearSubtitle();
            }
        }
    }
	/**
	 * Calls MediaPlayer.invoke(Parcel, Parcel) by reflection on the view's current player, filling
	 * reply in place. With no view or player nothing is sent, and reflection failures are only
	 * logged, so callers get the reply untouched.
	 */
	public void invoke(Parcel request, Parcel reply){
		Class<MediaPlayer> mediaPlayerClass = MediaPlayer.class;
		try {
		Method m = null;
		m = mediaPlayerClass.getMethod("invoke",Parcel.class,Parcel.class);
		
		if (mVideoView != null) {
				MediaPlayer mediaPlayer = mVideoView.getMediaPlayer();

			if (mediaPlayer != null) {
				Log.d(TAG,"invoke");
				m.invoke(mediaPlayer, request, reply);
				Log.d(TAG,"invoke reply.toString()" + reply.toString());
				 
			}

		}
		} catch (NoSuchMethodException  e) {
			Log.d(TAG,"NoSuchMethodException");
			e.printStackTrace();
		} catch (IllegalArgumentException  e) {
			Log.d(TAG,"IllegalArgumentException");
			e.printStackTrace();
		} catch (IllegalAccessException  e) {
			Log.d(TAG,"IllegalAccessException");
			e.printStackTrace();
		} catch (InvocationTargetException  e) {
			Log.d(TAG,"InvocationTargetException");
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps a speed level index 0 to 7 through mlevel and applies it. The reflective setSpeed(int)
	 * is tried first; when it can't be found or fails, or there is no player, the value is sent
	 * through the invoke parcel path. An index outside 0 to 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setPlaybackSpeed(int nlevel) {
		Log.d(TAG,"+ setPlaybackSpeed()--->nlevel = " + nlevel);
		Class<MediaPlayer> mediaPlayerClass = MediaPlayer.class;
		try {
			Method m = mediaPlayerClass.getMethod("setSpeed",int.class);
			if (mVideoView != null) {
				MediaPlayer mediaPlayer = mVideoView.getMediaPlayer();
				Log.d(TAG,"setPlaybackSpeed()--->mediaPlayer = " + mediaPlayer);
				if (mediaPlayer != null) {
					// On this branch the method returns before the subtitle sync runnable is
					// posted or removed.
					m.invoke(mediaPlayer, mlevel[nlevel]);
					return;
				}
			}
		} catch (NoSuchMethodException e) {
			Log.d(TAG, "setPlaybackSpeed-->NoSuchMethodException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "setPlaybackSpeed-->IllegalArgumentException");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Log.d(TAG, "setPlaybackSpeed-->IllegalAccessException");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			Log.d(TAG, "setPlaybackSpeed-->InvocationTargetException");
			e.printStackTrace();
		}
		// Fall back to the media player's invoke interface
		Parcel request = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The token must be written first, then the command code, then the speed value, to
			// match the order the player reads them.
			request.writeInterfaceToken(IMEDIA_PLAYER);
			request.writeInt(INVOKE_PLAYBACK_RATE);
			request.writeInt(mlevel[nlevel]);
			invoke(request, reply);
			
			if(mHandler!=null)
			{
				// Any speed but the neutral level 0 (index 3) starts the unbounded subtitle sync
				// loop; level 0 stops it, leaving subtitle updates to m_updateSubTitle.
				if(mlevel[nlevel]!=0)
					mHandler.post(m_VideoSyncSubTitle);
				else
					mHandler.removeCallbacks(m_VideoSyncSubTitle);
			}
		} finally {
			// Parcels come from a pool, so both are returned in finally even when invoke throws.
			request.recycle();
			reply.recycle();
		}
	}
	
	public void setPlayMode(boolean canreplay){
		if(mController!=null){
			mController.setCanReplay(canreplay);
		}
	}
 
	private final MovieControllerOverlay mController;
	/**
	 * Set by onFirstShow and read by onLastDismiss to decide whether playback may restart after a
	 * dialog.
	 */
	private boolean mLastCanPaused;
	/**
	 * Deadline in milliseconds since the epoch; Long.MAX_VALUE means no deadline, so a resume
	 * never pauses until onPause sets a real one.
	 */
	private long mResumeableTime = Long.MAX_VALUE;
	// Playback state
	// /////////////////////////////////////////////////////////////////////////
	private int mVideoPosition = 0;
	/**
	 * True once the player was suspended, either by onPause or by the saved-state path in the
	 * constructor; onResume and onInfo only restore position when it is set.
	 */
	private boolean mHasPaused = false;
	/**
	 * Time of the last onPause, compared in onResume to spot streams left idle for over a minute.
	 */
	private long mLastDisconnectTime;
	private WindowView mWindowView;
	/**
	 * Previous system UI visibility bits, kept so the listener can tell which bits changed.
	 */
	private int mLastSystemUiVis = 0;
	
    // If the time bar is being dragged.
    private boolean mDragging;

    // If the time bar is visible.
    private boolean mShowing;
	private MovieActivity mMovieActivity;
	private AudioBecomingNoisyReceiver mAudioBecomingNoisyReceiver;
	/**
	 * videoPosition of -1 means no start position was given, which sends the constructor to the
	 * bookmark check; any other value is seeked to directly.
	 */
	public MoviePlayer(View rootView, final MovieActivity movieActivity,
			Uri videoUri, Bundle savedInstance, boolean canReplay, int videoPosition) {
		mContext = movieActivity;
		mRootView = rootView;
		mVideoView = (VideoView) rootView.findViewById(R.id.surface_view);
		// The live-detection counter starts from zero for every new player.
		mLiveTag = 0;
		mBookmarker = new Bookmarker(movieActivity);
        mUri = videoUri;
        Log.d(TAG,"mUri = " + mUri);
        
        movieActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mMovieActivity =movieActivity;
        mController = new MovieControllerOverlay(mContext);
        ((ViewGroup) rootView).addView(mController.getView());
        mController.setListener(this);
        mController.setCanReplay(canReplay);
        // Only network schemes get the info listener, which re-seeks after rendering starts on a
        // resumed stream.
        String scheme = mUri.getScheme();
        if("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme) 
        		|| "https".equalsIgnoreCase(scheme)) {
            mVideoView.setOnInfoListener(this);
        }
		Intent startIntent = movieActivity.getIntent();
		int isNeededPerssion = 0;
		int flag = 0;
		boolean bWindowVideoEnable = true;
		if (startIntent != null) {
			flag = startIntent.getFlags();
			// FLAG_GRANT_READ_URI_PERMISSION is the value 1, so the masked result equals 1 exactly
			// when the starting intent carries a read grant; floating window playback is then
			// turned off.
			isNeededPerssion = flag & Intent.FLAG_GRANT_READ_URI_PERMISSION;
			Log.d(TAG, "flag = " + flag + "; isNeededPerssion = " + isNeededPerssion);
			if (isNeededPerssion == 1) {// if read content:// permission denied, window view are not supported
			    bWindowVideoEnable = false;
			}
		}
        mController.setWindowVideoEnable(bWindowVideoEnable);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setVideoURI(mUri);
        mVideoView.setOnPreparedListener(this);
        // When FIHGalleryAddon.getEnableScaleVideoSize() returns true, the view is stored in that
        // class's static field.
        if (FIHGalleryAddon.getEnableScaleVideoSize()) {
            FIHGalleryAddon.mVideoView = mVideoView;
        }

		// A touch anywhere on the video shows the lock control when the overlay is locked,
		// otherwise the full controller, and consumes the event.
		mVideoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mController.getLockStatus()) {
					mController.showLock();
				} else {
					mController.show();
				}
				return true;
			}
		});

        // Show video after BLACK_TIMEOUT
        mVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mVideoView.setVisibility(View.VISIBLE);
            }
        }, BLACK_TIMEOUT);

        // The visibility listener is installed before the system bars are hidden, so the later
        // reveal by the user is seen.
        setOnSystemUiVisibilityChangeListener();
        showSystemUi(false);
        // Registered here and unregistered only in onDestroy, so the receiver lives for the
        // player's whole life.
        mAudioBecomingNoisyReceiver = new AudioBecomingNoisyReceiver();
        mAudioBecomingNoisyReceiver.register();
        

		Intent i = new Intent(SERVICECMD);
		i.putExtra(CMDNAME, CMDPAUSE);
		movieActivity.sendBroadcast(i);

        if (savedInstance != null) { // this is a resumed activity
            mVideoPosition = savedInstance.getInt(KEY_VIDEO_POSITION, 0);
            mResumeableTime = savedInstance.getLong(KEY_RESUMEABLE_TIME,
                    Long.MAX_VALUE);
            // valueOf throws if the key is missing from the bundle, so this path relies on
            // onSaveInstanceState having run.
            mTState = TState.valueOf(savedInstance.getString(KEY_VIDEO_STATE));
            // onResume will trigger resume(), so we call mVideoView.start()
            // here and ensure mHasPaused is true.
            mVideoView.start();
            mVideoView.suspend();
            mHasPaused = true;
        } else {
            mTState = TState.PLAYING;
			Log.d(TAG, "videoPosition = " + videoPosition);
			// An explicit start position skips both the bookmark dialog and the first-launch hint.
			if (-1 != videoPosition) {
				startVideo();
				mVideoView.seekTo(videoPosition);
				mVideoPosition = videoPosition;
			} else {
				// A stored bookmark defers playback to the dialog's buttons; without one playback
				// starts now.
				Integer bookmark = mBookmarker.getBookmark(mUri);
				if (bookmark != null)
					showResumeDialog(movieActivity, bookmark);
				else {
					startVideo();
					// The hint view is shown only on the very first launch, and the preference is
					// cleared at once so it never shows again.
					if(isFirstLaunch(movieActivity)) {
						mController.showOOBView();
                        disableFirstLaunch(movieActivity);
					} else {
						
						mController.hideOOBView();
					}
				}
			}
		
        }
		
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setOnSystemUiVisibilityChangeListener() {
        // Does nothing on platforms without the hide-navigation flag.
        if (!ApiHelper.HAS_VIEW_SYSTEM_UI_FLAG_HIDE_NAVIGATION) return;
        // When the user touches the screen or uses some hard key, the framework
        // will change system ui visibility from invisible to visible. We show
        // the media control at this point
        mVideoView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // XOR keeps only the bits that changed, e.g. 0x2 going to 0x0 gives diff
                        // 0x2 with the bit now clear, which means the navigation bar was just
                        // revealed.
                        int diff = mLastSystemUiVis ^ visibility;
                        mLastSystemUiVis = visibility;
		
						if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0

								&& (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
								if (mController.getLockStatus()) {
									mController.showLock();
								} else {
									mController.show();
								}
								if (mController.getOOBViewVisibility() == View.VISIBLE)
									mController.hideOOBView();
                            
							// The root view's background is set to black after the bars are
							// revealed.
							mRootView.setBackgroundColor(Color.BLACK);
						}
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showSystemUi(boolean visible) {
        // The layout flags keep content laid out under the bars in both modes, so showing or
        // hiding them does not resize the video.
        if (!ApiHelper.HAS_VIEW_SYSTEM_UI_FLAG_LAYOUT_STABLE) return;
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // Hiding adds the flags that actually remove the navigation and status bars.
        if (!visible) {
            // We used the deprecated "STATUS_BAR_HIDDEN" for unbundling
            flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.STATUS_BAR_HIDDEN;
        }
        mVideoView.setSystemUiVisibility(flag);
    }

    /**
     * The position saved is the cached one from the last onPause or window dismissal, not one read
     * from the view now.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_VIDEO_POSITION, mVideoPosition);
        outState.putLong(KEY_RESUMEABLE_TIME, mResumeableTime);
        outState.putString(KEY_VIDEO_STATE, String.valueOf(mTState));
    }

    /**
     * Offers resuming at the bookmark or starting over; cancelling the dialog goes to the
     * end-of-playback hook instead of starting playback.
     */
    private void showResumeDialog(final Context context, final int bookmark) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.resume_playing_title);
        builder.setMessage(String.format(context.getString(R.string.resume_playing_message),
                GalleryUtils.formatDuration(context, bookmark / 1000)));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCompletion();
            }
        });
        builder.setPositiveButton(
                R.string.resume_playing_resume, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Seeking before starting makes playback begin at the bookmark rather than
                        // at zero.
                        mVideoView.seekTo(bookmark);
                        startVideo();
						
						resumeSubTitle();
				if(mHandler!=null)
					mHandler.post(m_updateSubTitle);
						
                    }
                });
        builder.setNegativeButton(
        		R.string.resume_playing_restart, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startVideo();
						resumeSubTitle();
				if(mHandler!=null)
					mHandler.post(m_updateSubTitle);
						
                    }
                });
        builder.show();
    }

	/**
	 * Offered when a live stream was left idle too long: retry restarts the stream from zero with
	 * the live counter reset, cancel goes to the end-of-playback hook, and the dialog can't be
	 * dismissed otherwise.
	 */
	private void showTimeoutDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.servertimeout);
		builder.setMessage(R.string.servermessage);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.serverbutton,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mLiveTag=0;
						mVideoView.seekTo(0);
						playVideo();
					}
				});
		builder.setNegativeButton(R.string.serverbuttoncancel, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCompletion();
			}
		});

		builder.show();
	}

	/**
	 * Paired with onLastDismiss around dialogs: records whether the video could pause and was
	 * playing, then pauses it.
	 */
	public void onFirstShow(DialogInterface dialog) {
		mLastCanPaused = mVideoView.canPause();
		if (mLastCanPaused) {
            mLastPlaying = mVideoView.isPlaying();
            mVideoView.pause();
        }
	}

	/**
	 * Restarts only what onFirstShow paused, so a video that was already paused stays paused.
	 */
	public void onLastDismiss(DialogInterface dialog) {
		if (mLastCanPaused && mLastPlaying) mVideoView.start();
	}
	
	private int mLiveTag = 0;

	private boolean mLastPlaying;

	/**
	 * Returns 0 for the first six calls with a known duration and for every call with duration -1,
	 * which is not counted. From the seventh counted call on it returns 1 when the duration is 0
	 * and 2 otherwise; setProgress passes this to the controller each tick.
	 */
	public int isLive(int duration) {
		Log.d("Sam", "duration: " + duration);
		if (duration != -1) {

			mLiveTag++;
			Log.d("Sam", "livetag: " + mLiveTag);
			if (mLiveTag > 6) {
				if (duration == 0)
					return 1;
				else
					return 2;
			} else {
				return 0;
			}
		}
		return 0;

	}
	
    /**
     * Static check on the current URI's scheme; only http and rtsp count here.
     */
    public static boolean isLiveStreaming() {
        boolean isLive = false;
        if (mUri != null) {
            String scheme = mUri.getScheme();
            if("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme)) {
            	isLive = true;
            }
        }  
        return isLive;
    }

	/**
	 * Drops every pending runnable, caches the position, bookmarks it, suspends the player and
	 * pauses the subtitle. Live streams also send the streaming-off broadcast and record not
	 * playing. The resume deadline is set last.
	 */
	public void onPause() {
		Log.d(TAG, "-->onPause()");
		mLiveTag = 0;
		mLastDisconnectTime = System.currentTimeMillis();
		mHasPaused = true;

		mHandler.removeCallbacksAndMessages(null);
		// Store current playing time first
		Log.d(TAG, "before reget mVideoPosition = " + mVideoPosition);
		
        // Position is not re-read for URIs ending in ".m3u8", so they keep the last cached value.
        if (!mUri.toString().endsWith(".m3u8")) {
            // Keep the previous position if the current one is not valid.
            int curPos = mVideoView.getCurrentPosition();
            // A read of 0 or less keeps the previous value rather than overwriting it.
            mVideoPosition = curPos > 0 ? curPos : mVideoPosition;
            Log.d(TAG, "after reget mVideoPosition = " + mVideoPosition);
        }
		
        // The bookmark is stored together with the duration for the bookmarker to use.
        mBookmarker.setBookmark(mUri, mVideoPosition, mVideoView.getDuration());

		// Suspending releases the player; onResume needs mHasPaused and the cached position to
		// bring it back.
		mVideoView.suspend();

		pauseSubTitle();
		
        Log.d(TAG,"isLive = " + isLive);
        if(isLive) {
            notifyAlarm();
            changeStreamingInfoToTable(false);
        }

        // Record the time until which playback may resume.
        mResumeableTime = System.currentTimeMillis() + RESUMEABLE_TIMEOUT;
        Log.d(TAG,"onPause()-->");
	}

	public void onResume() {
        Log.d(TAG,"-->onResume()");
        Log.d(TAG,"mHasPaused = "+mHasPaused);
		// Only a player that went through onPause or the saved-state path is restored here.
		if (mHasPaused) {
            long now = System.currentTimeMillis();
            // More than 60000 ms since the last pause on an http or rtsp stream pauses it and asks
            // whether to reconnect.
            if(isLiveStreaming() && (now - mLastDisconnectTime > 60000) ) {
                pauseVideo();
                showTimeoutDialog(mMovieActivity);
            }
            Log.d(TAG,"mVideoPosition = " + mVideoPosition);
            // Seeking before resume makes the restored player start at the cached position.
            mVideoView.seekTo(mVideoPosition);
            mVideoView.resume();
            // Past the deadline the video comes back paused; e.g. paused at 10:00:00, the deadline
            // is 10:03:00, so a resume at 10:04:00 pauses.
            if (System.currentTimeMillis() > mResumeableTime) {
                pauseVideo();
            }
            Log.d(TAG,"mTState = "+mTState);
            // The saved state wins over the deadline: PLAYING only updates the controller, PAUSED
            // also pauses the video.
            if (TState.PLAYING == mTState) {
                mController.showPlaying();
            } else if (TState.PAUSED == mTState) {
                mController.showPaused();
                pauseVideo();
            }
        }
            // The progress ticker is restarted on every resume, because onPause removed it.
            mHandler.post(mProgressChecker);
        
        //check if video start play after resume
        if (mController.isLoadingVisible() == View.VISIBLE) {
            Log.w(TAG, "Need to check video is playing again!");
            // A spinner still showing means buffering may not have finished, so the 250 ms playing
            // poll is started again.
            mHandler.post(mPlayingChecker);
        }
        
        Log.d(TAG,"isLive = "+isLive);
        // A live stream is marked as playing again in the streaming table.
        if(isLive) {
            changeStreamingInfoToTable(true);
        }
        Log.d(TAG,"onResume()-->");
    }

    @Override
    public void onPlayPrevious() {
        Log.d(TAG, "onPlayPrevious");
        // Rebuilds the playlist from the current URI each time, which also refreshes the current
        // index.
        createPlayList(mUri);
        // With fewer than two entries there is nothing to switch to, so the current video keeps
        // playing.
        if (mPlayList.size() >= 2) {
            if(mVideoView.isPlaying()) {
                pauseVideo();
            }
            mVideoView.stopPlayback();
            if (MovieActivity.isSupportSubtitle)
                releaseSubTitle();
            Log.d(TAG, "onPlayPrevious CurrentPlayListIndex from " + mCurrentPlayListIndex);
            // Steps back with wrap-around, e.g. index 0 in a list of 5 becomes 4.
            mCurrentPlayListIndex--;
            if (mCurrentPlayListIndex < 0) {
                mCurrentPlayListIndex = mPlayList.size() - 1;
            }
            Log.d(TAG, "to " + mCurrentPlayListIndex);
            mUri = mPlayList.get(mCurrentPlayListIndex);
            Log.d(TAG, "onPlayPrevious uri: " + mUri);
            mVideoView.setVideoURI(mUri);
            startVideo();
        }
    }

    @Override
    public void onPlayNext() {
        Log.d(TAG, "onPlayNext");
        createPlayList(mUri);
        if (mPlayList.size() >= 2) {
            if(mVideoView.isPlaying()) {
                pauseVideo();
            }
            mVideoView.stopPlayback();
           if (MovieActivity.isSupportSubtitle)
               releaseSubTitle();
            Log.d(TAG, "onPlayNext CurrentPlayListIndex from " + mCurrentPlayListIndex);
            // Steps forward with wrap-around, e.g. index 4 in a list of 5 becomes 0.
            mCurrentPlayListIndex++;
            if (mCurrentPlayListIndex >= mPlayList.size()) {
                mCurrentPlayListIndex = 0;
            }
            Log.d(TAG, "to " + mCurrentPlayListIndex);
            mUri = mPlayList.get(mCurrentPlayListIndex);
            Log.d(TAG, "onPlayNext uri: " + mUri);
            mVideoView.setVideoURI(mUri);
            startVideo();
        }
    }

	@Override
	public void onScale(boolean full) {
		mVideoView.scaleVideo(full);
	}

	/**
	 * Releases the subtitle and its runnables, stops the player and unregisters the noisy-audio
	 * receiver that the constructor registered.
	 */
	public void onDestroy() {
		releaseSubTitle();
		mVideoView.stopPlayback();
		mAudioBecomingNoisyReceiver.unregister();
	}

	private final Runnable mProgressChecker = new Runnable() {
		@Override
		public void run() {
			int pos = setProgress();
			// Schedules the next tick for the next whole second of playback, e.g. position 2350 ms
			// waits 650 ms; when setProgress returns 0 the wait is a full 1000 ms.
			mHandler.postDelayed(mProgressChecker, 1000 - (pos % 1000));
		}
	};

	/**
	 * Pushes time and live info to the controller and returns the position used for scheduling.
	 */
	private int setProgress() {
		
		int currentposition=0;
		int duration = 0;
		
		currentposition=mVideoView.getCurrentPosition();
		duration=mVideoView.getDuration();
		
        // Times are shown only while the bar is visible and not being dragged; otherwise only live
        // info is updated and 0 is returned.
        if (!mDragging && mShowing) {
            mController.setTimes(currentposition, duration, 0, 0);
			mController.setPlayingInfo(isLive(duration), mContext);
		} else {
			mController.setPlayingInfo(isLive(duration), mContext);
			currentposition = 0;
		}
		return currentposition;
	}

	/**
	 * Network URIs show a spinner and poll every 250 ms until the view reports playing; local ones
	 * show playing and hide the controller at once.
	 */
	private void startVideo() {
        String scheme = mUri.getScheme();
        if("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme)) {
            mController.showLoading();
            // Removing any pending poll first keeps only one poll chain running.
            mHandler.removeCallbacks(mPlayingChecker);
            mHandler.postDelayed(mPlayingChecker, 250);
        } else {
            mController.showPlaying();
            mController.hide();            
        }
        mTState = TState.PLAYING;
		mVideoView.start();
		setProgress();
	}

	/**
	 * Unlike startVideo it resumes the subtitle and restarts its updater, and it always shows the
	 * playing state without a spinner.
	 */
	public void playVideo() {
        mTState = TState.PLAYING;
		mVideoView.start();
		if(m_subtitle != null) {
			resumeSubTitle();
        }
		if(mHandler!=null)
			mHandler.post(m_updateSubTitle);
        mController.showPlaying();
		setProgress();
	}

	/**
	 * Records PAUSED so onResume restores the pause, and stops the subtitle clock with the video.
	 */
	private void pauseVideo() {
        mTState = TState.PAUSED;
		mVideoView.pause();
		if(m_subtitle != null) {
			pauseSubTitle();
        }
        mController.showPaused();		
	}

	// Runnable that updates playback state indicator
	private final Runnable mPlayingChecker = new Runnable() {
		@Override
		public void run() {
			// Polls every 250 ms until playback starts, then shows the playing state and stops
			// reposting itself.
			if (mVideoView.isPlaying())
				mController.showPlaying();
			else
				mHandler.postDelayed(mPlayingChecker, 250);
		}
	};

    @Override
    public boolean onError(MediaPlayer player, int arg1, int arg2) {
        // Every pending tick and checker is dropped. Returning false leaves the error to the
        // VideoView, which tells the user the video can't be played.
        mTState = TState.RETRY_ERROR;
        mHandler.removeCallbacksAndMessages(null);
        mController.showErrorMessage("");
		// The subtitle is released too, so its object is gone for this video.
		releaseSubTitle();		
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Marks completion, shows the ended state and closes any floating window, taking its
        // position.
        mTState = TState.COMPELTED;
        mController.showEnded();

		dismissWindowVideo();
        if(isLive) {
            notifyAlarm();
            changeStreamingInfoToTable(false);
        }
        onCompletion();
    }

    /**
     * Shared end-of-playback hook, also reached from the resume and timeout dialogs' cancel paths;
     * it has no statements in this class.
     */
    public void onCompletion() {
    }

    @Override
    public void onPlayPause() {
        if (mVideoView.isPlaying()) {
            pauseVideo();
        } else {
            playVideo();
        }
	}

	@Override
	public void onSeekStart() {
		mDragging = true;
	}

    @Override
    public void onSeekMove(int time) {
        // The 30-tick subtitle budget is reset and the updater restarted so subtitles follow the
        // new position while dragging.
        mVideoView.seekTo(time);
		seekSubTitle(time);		
		if(mHandler!=null)
		{
			m_cntlimit=0;
			mHandler.removeCallbacks(m_updateSubTitle);
			mHandler.post(m_updateSubTitle);
		}
    }

    @Override
    public void onSeekEnd(int time, int start, int end) {
        // Clearing the flag before setProgress lets the time display update right away.
        mDragging = false;
        mVideoView.seekTo(time);
		seekSubTitle(time);		
		if(mHandler!=null)
		{
			m_cntlimit=0;
			mHandler.removeCallbacks(m_updateSubTitle);
			mHandler.post(m_updateSubTitle);
		}
		setProgress();
	}

	@Override
	public void onShown() {
		// Showing the controller also reveals the system bars, and hiding it hides them again.
		mShowing = true;
        setProgress();
        showSystemUi(true);
	}

	@Override
	public void onHidden() {
        mShowing = false;
        showSystemUi(false);
	}

	@Override
	public void showWindowView() {
		// Opens the floating window at the cached position, which is last updated by onPause or a
		// window dismissal, not read from the view now.
		mWindowView = WindowView.getWindowView(mMovieActivity, mUri, getCurrentPosition());
        Log.d(TAG, "MoviePlayer-->mVideoView -->Width =" + mVideoView.getWidth() + "; Height=" + mVideoView.getHeight());
        Log.d(TAG, "mVideoView.getVisibility() = "+mVideoView.getVisibility());
		mWindowView.showWindowVideo(mVideoView.getWidth(), mVideoView.getHeight());
	}
	
    public void pauseVideoIfPlaying() {
        if (mVideoView.isPlaying()) {
            pauseVideo();
        }
    }

    @Override
    public void finishMovieActivity() {
        if (mMovieActivity != null) {
            mMovieActivity.finish();
        }        
    }

	public void dismissWindowVideo() {
		if (mWindowView != null && mWindowView.isShowing()) {
			Log.d(TAG, "dismiss the window view");
			mWindowView.dismiss();
			// Takes the position reached in the floating window so the full-screen player can
			// continue from it.
			mVideoPosition = mWindowView.getVideoCurrentPosition();
        }
	}
	
    @Override
    public void onReplay() {
        startVideo();
    }
    /**
     * Key repeats count as handled only for media keys. On the first press, play/pause and headset
     * hook toggle, play and pause act only when they change the state, and previous and next are
     * consumed without any action.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (event.getRepeatCount() > 0) {
            result = isMediaKey(keyCode);
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    if (mVideoView.isPlaying()) {
                        pauseVideo();
                    } else {
                        playVideo();
                    }
                    break;
                }
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					if (!mVideoView.isPlaying()) {
						playVideo();
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					if (mVideoView.isPlaying()) {
						pauseVideo();
					}
					break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                    break;
                }

                case KeyEvent.KEYCODE_MEDIA_NEXT: {
                    break;
                }
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * Consumes the release of the same media keys, so the release of a handled press goes no
     * further.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return isMediaKey(keyCode);
    }

    private static boolean isMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE;
    }

    /**
     * Pauses playback when audio output is about to become noisy, such as when headphones are
     * unplugged.
     */
    private class AudioBecomingNoisyReceiver extends BroadcastReceiver {

        public void register() {
            mContext.registerReceiver(this, new IntentFilter(
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }

        public void unregister() {
            mContext.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mVideoView.isPlaying()) pauseVideo();
        }
    }
    /**
     * Returns the cached position, not a live reading from the view.
     */
    public int getCurrentPosition() {
        Log.d(TAG,"mVideoPosition ="+mVideoPosition);
        return mVideoPosition;
    }
	
	public void cancelControllerHiding(){
		mController.cancelHiding();
	}
	
	public void maybeControllerStartHiding(){
		mController.maybeStartHiding();
	}

	public void initSpeedControlBar(){
		mController.initSpeedControlBar();
	}

	/**
	 * Set by the subtitle task when a matching file is found; the subtitle object exists only
	 * while one is open.
	 */
	private boolean isExistSubtitle = false;
	private NexSubtitle m_subtitle = null;
    /**
     * Pushes the position to the subtitle on each whole second while playing, for at most 30 ticks
     * (about 30 s) after each start or seek; pausing or reaching the limit ends the chain and
     * resets the count.
     */
    private Runnable m_updateSubTitle = new Runnable(){
        @Override
        public void run() {
            Log.d(TAG,"m_updateSubTitle Runnable isPlaying():"+mVideoView.isPlaying());
            if(mVideoView.isPlaying()) {
                int curplaytime=mVideoView.getCurrentPosition();
                long presentCheckTime = 1000 - (curplaytime % 1000);
                Log.d(TAG,"delayMillis = "+presentCheckTime+" m_cntlimit = "+m_cntlimit);
                if(m_cntlimit<30)
                {
                    setCurPosSubTitle(curplaytime);
                    m_cntlimit++;       
                    mHandler.postDelayed(m_updateSubTitle,presentCheckTime);
                } else {
                    m_cntlimit=0;
                    mHandler.removeCallbacks(m_updateSubTitle);
                }
            } else {
                m_cntlimit=0;
                mHandler.removeCallbacks(m_updateSubTitle);
            }
        }
    };
	
	/**
	 * Speed values indexed 0 to 7 by the speed bar; index 3 is the neutral 0.
	 */
	private int[] mlevel = {-75, -50, -25, 0, 25, 50, 75, 100};
	/**
	 * Last chosen speed index, reapplied in onPrepared; -1 means none was chosen.
	 */
	private int mLevelIndex = -1;
	/**
	 * Like m_updateSubTitle but with no tick limit; it runs while playing at a non-neutral speed
	 * and stops when playback stops.
	 */
	private Runnable m_VideoSyncSubTitle = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "m_VideoSyncSubTitle Runnable isPlaying():" + mVideoView.isPlaying());
			if (mVideoView.isPlaying()) {
				int curplaytime = mVideoView.getCurrentPosition();
				long presentCheckTime = 1000 - (curplaytime % 1000);
				Log.d(TAG, "delayMillis = " + presentCheckTime + " m_cntlimit = " + m_cntlimit);

				setCurPosSubTitle(curplaytime);
				mHandler.postDelayed(m_VideoSyncSubTitle, presentCheckTime);
			} else {
				mHandler.removeCallbacks(m_VideoSyncSubTitle);
			}
		}
	};

	/**
	 * Maps the bar's position to a speed index and applies it only when the drag ends.
	 */
	SeekBar.OnSeekBarChangeListener mSpeedControlListener = new SeekBar.OnSeekBarChangeListener() {
		int nlevel;

		public void onStopTrackingTouch(SeekBar seekBar) {
			// Stored so that onPrepared can reapply the same speed to a later player.
			mLevelIndex = nlevel;
			setPlaybackSpeed(nlevel);

			mController.maybeStartHiding();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.d(TAG, "+ onStartTrackingTouch()");

			mController.cancelHiding();
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Scales progress to 0 to 7 and rounds, e.g. max 70 and progress 35 gives 3.5,
			// rounding to 4, which is speed 25.
			float value = 7 / (float) seekBar.getMax();
			value = value * progress;
			this.nlevel = Math.round(value);
			  Log.e(TAG, "nlevel = " + nlevel);
			
			mController.updateSpeedControlBar();
		}
	};

	/**
	 * Filled by the subtitle task and read by openSubTitle.
	 */
	private String m_subtitlepath = null;

	public void setSubtitleListener(NexSubtitle.IListener listener)
	{
		Log.d(TAG,"+ setSubtitleListener()m_subtitle ="+m_subtitle);
		
		// A listener set before the subtitle object exists is dropped.
		if(m_subtitle!=null&&listener!=null)
		{
			Log.d(TAG,"setListener ");
			m_subtitle.setListener(listener);
		}
		Log.d(TAG,"- setSubtitleListener()");
	}

	public boolean isExistSubtitle() {
		return isExistSubtitle;
	}

	/**
	 * Needs both a subtitle object and a path. Opens the file, starts at the cached position and
	 * selects the first of its newline-separated languages. Failures are only logged, and the
	 * updater is posted either way.
	 */
	public void openSubTitle() {
		Log.d(TAG, "+ openSubTitle()");
		if (m_subtitle != null && m_subtitlepath != null) {
			Log.d(TAG, "m_subtitlepath = " + m_subtitlepath);
			try {

				m_subtitle.open(m_subtitlepath);
				m_subtitle.start(getCurrentPosition());
				String strLanguage = m_subtitle.getSupportedLanguage();

				if (strLanguage != null) {
					String[] languages = strLanguage.split("\n");
					m_subtitle.setSupportedLanguage(languages[0]);
				}
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "+ IllegalArgumentException");
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.d(TAG, "+ IllegalStateException");
				e.printStackTrace();
			} catch (IOException e) {
				Log.d(TAG, "+ IOException");
				e.printStackTrace();
			}
			mHandler.post(m_updateSubTitle);
		}
		Log.d(TAG, "- openSubTitle()");
	}

	/**
	 * Tick count for m_updateSubTitle, reset to 0 by seeks and whenever the updater stops.
	 */
	private int m_cntlimit = 0;

	void setCurPosSubTitle(int nPos) {

		if (m_subtitle != null)
			m_subtitle.setCurrentPosition(nPos);

	}

	void pauseSubTitle() {

		Log.d(TAG, "+ pauseSubTitle()");

		if (m_subtitle != null)
			m_subtitle.pause();
		Log.d(TAG, "- pauseSubTitle()");
	}

	void resumeSubTitle() {

		Log.d(TAG, "+ resumeSubTitle()");

		if (m_subtitle != null)
			m_subtitle.resume();
		Log.d(TAG, "- resumeSubTitle()");
	}

	void seekSubTitle(int nPos) {

		Log.d(TAG, "+ seekSubTitle()");
		if (m_subtitle != null)
			m_subtitle.seek(nPos);
		Log.d(TAG, "- seekSubTitle()");
	}

	/**
	 * Stops and releases the subtitle object, then nulls it so later subtitle calls do nothing,
	 * and cancels both subtitle runnables.
	 */
	void releaseSubTitle() {
		if (m_subtitle != null) {
			m_subtitle.stop();
			m_subtitle.release();
			m_subtitle = null;
		}
		if (mHandler != null) {
            mHandler.removeCallbacks(m_updateSubTitle);
            mHandler.removeCallbacks(m_VideoSyncSubTitle);
        }
	}
	
	private static final String GALLERY_PRE = "Gallery_Pre";
	private static final String FIRST_LAUNCH = "first";

	/**
	 * The preference is missing before the first write, so the default true marks the first
	 * launch.
	 */
	public boolean isFirstLaunch(Context context) {
		SharedPreferences firstRunPref = context.getSharedPreferences(GALLERY_PRE, Context.MODE_PRIVATE);
		boolean firstLaunch = firstRunPref.getBoolean(FIRST_LAUNCH, true);
		Log.e(TAG,"firstLaunch = "+firstLaunch);
		return firstLaunch;
	}
	
	public void disableFirstLaunch(Context context) {
		SharedPreferences firstRunPref = context.getSharedPreferences(GALLERY_PRE, Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before playback goes on.
		firstRunPref.edit().putBoolean(FIRST_LAUNCH,false).commit();
	}

	/**
	 * Built by createPlayList: file URIs for the videos in the current folder, the media store id
	 * of the current video and its index in the list.
	 */
	ArrayList<Uri> mPlayList = new ArrayList<Uri>();
	long mCurrentPlayId = 0;
	int mCurrentPlayListIndex = 0;

	/**
	 * Lists the external videos sharing the current video's bucket, newest first by date taken,
	 * then by id. The index is set to the row whose id matches mCurrentPlayId, or stays 0 when
	 * none does.
	 */
	private void createPlayList(Uri videoUri) {
		String[] videoFieldPlayList = new String[] { MediaStore.Video.VideoColumns._ID,
				MediaStore.Video.VideoColumns.DATA, };
		final String sortOrderplaylist = MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC, "
				+ MediaStore.Video.VideoColumns._ID + " DESC";
		// Building this clause calls getBucketIdbyUri, which refreshes mCurrentPlayId before the
		// rows are scanned.
		final String videoWherePlayList = MediaStore.Video.VideoColumns.BUCKET_ID + " = "
				+ getBucketIdbyUri(videoUri);
		Cursor cursor = mContext.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoFieldPlayList, videoWherePlayList,
				null, sortOrderplaylist);
		mPlayList.clear();
		mCurrentPlayListIndex = 0;
		if (cursor != null) {
			cursor.moveToPosition(-1);
			try {
				int i = 0;
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					if (id == mCurrentPlayId) {
						mCurrentPlayListIndex = i;
						Log.d("TAG", "PlayList get current index " + i);
					}
					String path = cursor.getString(1);
					// Entries are built from the DATA path, so after navigation the player works
					// with file URIs.
					Uri uri = Uri.parse("file://" + path);
					Log.d("TAG", "PlayList add the index: " + i + " Uri: " + uri);
					mPlayList.add(uri);
					i++;
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Finds the media store id and bucket of a content or file URI, storing the id in
	 * mCurrentPlayId. Any other scheme, a failed content query or no matching row returns bucket
	 * 0.
	 */
	private long getBucketIdbyUri(Uri videoUri) {
		long bucketid = 0;

		String[] videoField = new String[] { MediaStore.Video.VideoColumns._ID,
				MediaStore.Video.VideoColumns.BUCKET_ID };
		String videoWhere = MediaStore.Video.VideoColumns.DATA + " = ?";
		String[] videoParam = new String[] { videoUri.getSchemeSpecificPart().substring(2) };
		Cursor cursor = null;
		String scheme = videoUri.getScheme();
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
			try {
				cursor = mContext.getContentResolver().query(videoUri, videoField, null, null, null);
			} catch (Exception e) {
				
				Log.e("TAG", "getBucketIdbyUri query content exception: " + e);
				return bucketid;
			}
			
		} else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {

			cursor = mContext.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoField, videoWhere, videoParam,
					null);

		} else {
			return bucketid;
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mCurrentPlayId = cursor.getLong(0);
				bucketid = cursor.getLong(1);
				Log.d("TAG", "CurrentPlayId: " + mCurrentPlayId + ", BucketId: " + bucketid);
			}
			cursor.close();
		}
		return bucketid;
	}

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "onInfo what=" + what);
        Log.w(TAG, "onInfo extra=" + extra);
        Log.w(TAG, "onResume mVideoPosition=" + mVideoPosition);
        Log.w(TAG, "onResume mHasPaused=" + mHasPaused);
        Log.w(TAG, "onInfo mp.getCurrentPosition()=" + mp.getCurrentPosition());

        // When rendering starts after a pause at a position other than the cached one, it seeks
        // back to the cached position; returning true marks the event handled.
        if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mHasPaused && mVideoPosition != mp.getCurrentPosition()) {
        	Log.w(TAG, "seek to mVideoPosition");
        	mVideoView.seekTo(mVideoPosition);
        }
        return true;
    }

	/**
	 * Sets the controller's playing info to 2, classifies the stream, checks for subtitles and
	 * attaches the speed bar, reapplying the last chosen speed.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
        Log.d(TAG,"-->onPrepared");
        mController.setPlayingInfo(2,mContext);
        int duration=mp.getDuration();
        Log.d(TAG,"duration = "+duration);
        // A duration of 0 or less is treated as live: the streaming table records playing and
        // floating window playback is turned off.
        if(duration<=0)
        {  
            isLive = true;
            changeStreamingInfoToTable(true);
            mController.setWindowVideoEnable(false);
        } else {
            isLive = false;
            changeStreamingInfoToTable(false);
        }

        if (MovieActivity.isSupportSubtitle) {
            CheckExistSubtitleTask checkExistSubtitleTask = new CheckExistSubtitleTask();
            checkExistSubtitleTask.execute();
        }

        if (MovieActivity.isSupportSpeedControl) {
            mController.setSpeedControlListener(mSpeedControlListener);
            if (-1 != mLevelIndex)
                setPlaybackSpeed(mLevelIndex);
        }
        Log.d(TAG, "onPrepared()-->");
	}
	
    /**
     * Saved across restarts and consulted in onResume to choose between playing and paused.
     */
    private TState mTState = TState.PLAYING;
    
    private enum TState {
        PLAYING, PAUSED, STOPED, COMPELTED, RETRY_ERROR
    }
    
    /**
     * Static and set in onPrepared, so isLiving and the pause, resume and completion paths see the
     * last prepared stream's value.
     */
    private static boolean isLive = false;
    /**
     * Sends a broadcast with a fixed action when live playback stops, from onPause or on
     * completion.
     */
    private void notifyAlarm() {
        Intent intent = new Intent(
                "com.android.deskclock.STREAMING_OFF");
        mContext.sendBroadcast(intent);                
    }
	/**
	 * Keeps a single-row streaming table: the first row's isplaying flag is updated when a row
	 * exists, otherwise a row is inserted. The database is closed before returning.
	 */
	private void changeStreamingInfoToTable (boolean isPlaying) {
	    ContentValues values = new ContentValues();
        GalleryDatabaseHelper mdb = new GalleryDatabaseHelper(mContext, "Fihgallery.db", null, 2);
        SQLiteDatabase sqLiteDatabase = mdb.getWritableDatabase();
        values.put("isplaying", isPlaying);
        Cursor cursor = sqLiteDatabase.query("streaminginfo", null, null, null, null, null, null);
        if (cursor != null) {
            try {
                // Errors during the update or insert are only printed, and the cursor is still
                // closed in finally.
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    Log.d(TAG, "update");
                    sqLiteDatabase.update("streaminginfo", values, "_id=?", new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")))});
                } else {
                    Log.d(TAG, "insert");
                    sqLiteDatabase.insert("streaminginfo", null, values);                        
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();                
            }
        } else {
            Log.d(TAG, "cursor is null");
            sqLiteDatabase.insert("streaminginfo", null, values);
        }
        sqLiteDatabase.close();
	}
    /**
     * Static read of the live flag from the last onPrepared.
     */
    public static boolean isLiving() {
        return isLive;
    }

}
