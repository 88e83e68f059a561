/*
 * Shows a half-screen preview of the photos in the albums picked in gallery settings. It moves
 * between four states: a paged full photo, a filmstrip of thumbnails, an automatic slideshow, and
 * an empty prompt. The constructor loads the media set on the activity's thread pool. The
 * completion message then builds the photo view and its adapter. Almost every later change goes
 * through one handler's messages. A 5 s idle timer turns the full photo into the slideshow, which
 * repeats loadNextBitmap, then showPendingBitmap, then a delayed next load. mUiState, mIsActive
 * and mVisibility gate each step, and pause or hiding clears the queued messages.
 */
package com.melrolia.gallery.ui;

import android.app.ActivityManagerNative;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.gallery.R;
import com.melrolia.gallery.app.AbstractGalleryActivity;
import com.melrolia.gallery.app.Config;
import com.melrolia.gallery.app.Log;
import com.melrolia.gallery.app.PhotoDataAdapter;
import com.melrolia.gallery.app.PhotoPage;
import com.melrolia.gallery.app.SlideshowDataAdapter;
import com.melrolia.gallery.app.SlideshowPage;
import com.melrolia.gallery.data.ContentListener;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.data.Path;
import com.melrolia.gallery.settings.GallerySettingsActivity;
import com.melrolia.gallery.ui.AlbumSlideStrip.FilmStripViewForASS;
import com.melrolia.gallery.ui.AlbumSlideStrip.PositionRepository;
import com.melrolia.gallery.util.Future;
import com.melrolia.gallery.util.FutureListener;
import com.melrolia.gallery.util.MediaSetUtils;
import com.melrolia.gallery.util.ThreadPool;

import java.util.ArrayList;

/**
 * A GL composite whose children are the PhotoView, the SlideshowView and, when built, the
 * filmstrip, each added with addComponent. Two Android views sit over it inside the activity's
 * gallery_root layout: the empty prompt and the photo index bar.
 */
public class MainPhotoView extends GLView implements FilmStripViewForASS.Listener ,UserInteractionListener {

	private static final String TAG = "MainPhotoView";
	
	/**
	 * onHide is called for an upward fling that checkSpecialFling accepts. The fling can come from
	 * the photo view, the slideshow view, or the gesture recognizer used in the empty state.
	 */
	public interface Listener{
		public void onHide();
	}
	
    /**
     * Bundle keys for PhotoPage. onSingleTapUp passes the index hint and the item path under these
     * keys, and passes the set path under the literal "media-set-path".
     */
    public static final String KEY_MEDIA_PATH = "media-path";
    public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";
    public static final String KEY_INDEX_HINT = "index-hint";
    
    /**
     * Pause between slides. It is counted from the moment a slide is handed to the SlideshowView.
     */
    private static final long SLIDESHOW_DELAY=3*1000;  //ms
    
    /**
     * In film mode a photo change waits this long before the UI update. Each further change pushes
     * the deadline out again.
     */
    private static final long DEFERRED_UPDATE_MS = 250; //ms
    /**
     * Idle time in the full-photo state before MSG_CHANGE_TO_SLIDEPHOTO switches to the slideshow.
     * Touches, showing the view and resume restart it.
     */
    private static final long SLIDESHOW_TIMEOUT=5*1000;
    /**
     * Multiplies the cropped width or height in showPendingBitmap. At 1.0 the crop matches the
     * view's aspect ratio exactly.
     */
    private static final float SLIDESHOW_PHOTO_SCALE_SIZE=1.0f;
    private static final float SLIDESHOW_PHOTO_SCALE_SIZE_INVERSE=1.0f;
    
	/**
	 * Request code used when opening PhotoPage for a result.
	 */
	public static final int REQUEST_PHOTO = 2;
    
	/**
	 * Message codes for mHandler. handleMessage throws AssertionError for any code not listed
	 * here.
	 */
	private static final int MSG_UPDATE_DEFERRED=1;
	private static final int MSG_UPDATE_PHOTODATA=2;
	private static final int MSG_SHOW_EMPTY_PROMPT=3;
	private static final int MSG_HIDE_EMPTY_PROMPT=4;
	private static final int MSG_SHOW_PHOTOINDEX_PROMPT=5;
	private static final int MSG_HIDE_PHOTOINDEX_PROMPT=6;
	private static final int MSG_CHANGE_TO_FULLPHOTO=7;
	private static final int MSG_CHANGE_TO_EMPTYPHOTO=8;
	private static final int MSG_CHANGE_TO_SLIDEPHOTO=9;
	private static final int MSG_SHOW_PHOTO_FULL=11;
	private static final int MSG_SHOW_PHOTO_THUMB=12;
	private static final int MSG_SHOW_PHOTO_EMPTY=13;
	private static final int MSG_SHOW_PHOTO_SLIDE=14;
	private static final int MSG_LOAD_NEXT_BITMAP=15;
	private static final int MSG_SHOW_PENDING_BITMAP=16;
	private static final int MSG_UPDATE_PHOTODATA_SETTING_CHANGED=17;
	private static final int MSG_INIT_MEDIASET_FINISHED=18;

	
	/**
	 * Created only when the view is shown in the album set. In the other case it stays null, and
	 * every method that uses it returns first on !mShownInAlbumSet.
	 */
	private Handler mHandler;
	
	/**
	 * UI states kept in mUiState. Only FULL, THUMB, SLIDE and EMPTY are assigned in this class.
	 * SLIDE is public so callers can compare it with getState().
	 */
	private static int MAINPHOTOVIEW_STATE_PHOTO_FULL=1;
	private static int MAINPHOTOVIEW_STATE_PHOTO_THUMB=2;
	private static int MAINPHOTOVIEW_STATE_PHOTO_WALL=3;
	public static int MAINPHOTOVIEW_STATE_PHOTO_SLIDE=4;
	private static int MAINPHOTOVIEW_STATE_PHOTO_COVER=5;
	private static int MAINPHOTOVIEW_STATE_PHOTO_EMPTY=6;
              
    private AbstractGalleryActivity mActivity;
    
    private PhotoView mPhotoView;
    private PhotoDataAdapter mPhotoModel;
    /**
     * The slideshow adapter and view are built lazily, the first time the idle timer fires.
     * mPendingSlide holds the last slide nextSlide returned until showPendingBitmap draws it, and
     * a tap on the slideshow reads its index.
     */
    private SlideshowPage.Model mSlideModel=null;
    private SlideshowView mSlideView;
    private SlideshowPage.Slide mPendingSlide=null;
    private SequentialSource mSlideSequentialSource=null;
    private MediaSet mPhotoMediaSet;
    /**
     * Index last reported by onPhotoChanged. It feeds the "(n/count)" prompt, the slideshow start
     * position, the filmstrip focus and the index hint sent to PhotoPage.
     */
    private int mPhotoCurrentIndex=0;
    private MediaItem mCurrentPhoto=null;
    
    /**
     * Deferred-update bookkeeping. mDeferUpdateUntil is the uptime deadline, and the flag makes
     * sure only one MSG_UPDATE_DEFERRED is in the queue.
     */
    private boolean mDeferredUpdateWaiting=false;
    private long mDeferUpdateUntil=Long.MAX_VALUE;
    
    private String mMediaSetPath=null;
    
    private PhotoView.Listener mPhotoViewListener=null;
    private SlideshowView.Listener mSlideViewListener=null;
    private PhotoDataAdapter.DataListener mPhotoDataListener=null;
    
    /**
     * Set by setTouchResponce(false) to remember whether the idle timer was queued, so that
     * re-enabling touch can re-arm it.
     */
    private boolean mChangeSlideShowMsgExist=false;
    
    private int mUiState=MAINPHOTOVIEW_STATE_PHOTO_EMPTY;
    
    /**
     * True while initMediaSetAsync runs. A second initMediaSet during that time is dropped, not
     * queued.
     */
    private boolean mMediaSetGetting=false;
    /**
     * True between resume() and pause(). The async slide callback checks it, so a slide that
     * arrives after pause is discarded.
     */
    private boolean mIsActive=false;
    
	private GLView mRootPane=null;

	/**
	 * Static, so refreshMultiAlbums marks every instance. resume() turns it into
	 * MSG_UPDATE_PHOTODATA_SETTING_CHANGED, whose handler clears it. initializePhotoData and
	 * initialize read it to force a rebuild.
	 */
	private static boolean settingChanged=false;
    
    private ResourceTexture mEmptyBg=null;
    /**
     * Bounds saved by onLayout. The overlay Android views are sized and placed from these values,
     * so they are zero until the first layout.
     */
    private int mHeight=0;
    private int mWidth=0;
    private int mViewTop=0;
    private int mViewBottom=0;
    
    private String mPhotoIndexPrompt=null;
    
    private boolean mInitialized=false;
    
    private View mEmptyView=null;
    private TextView mEmptyText=null;
    
    private LinearLayout mPhotoIndexView=null;
    private TextView mTvPhotoIndex=null;
    private RelativeLayout mGalleryRoot=null;
    
    private FilmStripViewForASS mFilmStripView=null;
    
    /**
     * Own copy of the visibility. getVisibility returns it, and loadNextBitmap, showPendingBitmap
     * and render read it. It starts INVISIBLE for an instance that is not shown.
     */
    private int mVisibility=GLView.VISIBLE;
    
    /**
     * While true, the show methods for both prompts do nothing. pause() resets it to false.
     */
    private boolean mDisableAdditionalView=false;
    
    /**
     * Whether touches may restart the idle timer. showThumnail(true) clears it, and a tap on the
     * slideshow sets it again.
     */
    private boolean mStoreSlide=true;
    
    private boolean mShownInAlbumSet=false;
    
    /**
     * The recognizer gets events only in the empty state, where onTouch feeds it so an upward
     * fling can still hide the view.
     */
    private final MyGestureListener mGestureListener;
    private final GestureRecognizer mGestureRecognizer;
    
    private Listener mListener=null;
    
    
    public MainPhotoView(AbstractGalleryActivity activity, GLView rootPane, boolean shown) {
		Log.i(TAG, "-->MainPhotoView");
		
		mActivity = activity;
		mRootPane = rootPane;
        // May be null. Every overlay prompt method checks it before adding or removing views.
        mGalleryRoot=(RelativeLayout)mActivity.findViewById(R.id.gallery_root);
		
        mShownInAlbumSet=shown;
        
        mGestureListener = new MyGestureListener();
        mGestureRecognizer = new GestureRecognizer(mActivity, mGestureListener);
        
        // An unshown instance returns before the handler is created and before any data is loaded.
        // It stays INVISIBLE and inert.
        if(!mShownInAlbumSet){
			Log.e(TAG, "mShownInAlbumSet false");
			mVisibility= GLView.INVISIBLE;
			return;
		}
        
		// All UI changes below run on this handler. Async callbacks from the thread pool and the
		// slideshow adapter only post messages to it.
		mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case MSG_UPDATE_DEFERRED: {
					// Re-posts itself until the deadline passes. Example: a change at t=0 posts
					// for t=250, and a change at t=100 moves the deadline to 350. At t=250
					// nextUpdate is 100, so the message waits again and updateUIForCurrentPhoto
					// runs at t=350.
					long nextUpdate = mDeferUpdateUntil - SystemClock.uptimeMillis();
					if (nextUpdate <= 0) {
						mDeferredUpdateWaiting = false;
						updateUIForCurrentPhoto();
					} else {
						mHandler.sendEmptyMessageDelayed(MSG_UPDATE_DEFERRED, nextUpdate);
					}
					break;
				}
				case MSG_UPDATE_PHOTODATA:{
					Log.i(TAG, "handleMessage MSG_UPDATE_PHOTODATA");
					if(mPhotoMediaSet == null){
						Log.d(TAG, "mPhotoMediaSet is null, ignore the update");
						break;
					}
					// Rebuilds any missing view or adapter. Each initializer returns early for
					// parts that already exist, except initializeSlideShowData, which always makes
					// a new adapter. Models are resumed and views shown only while active.
					if(mInitialized){
						initializeViews();
						initializeData();
						if(mIsActive){
							  try {
								if(mPhotoModel != null){
									  mPhotoModel.resume();
									  Log.i(TAG, "handleMessage mPhotoModel.resume done");
									  mPhotoView.resume();
								  }
							  } catch (Exception e) {
								Log.e(TAG, "MSG_UPDATE_PHOTODATA mPhotoModel error:"+e);
							}
							  
						  try {
							if(mSlideModel != null){
								  mSlideModel.resume();
								  Log.i(TAG, "handleMessage mSlideModel.resume done");
								  						  
							  }
						  } catch (Exception e) {
							Log.e(TAG, "MSG_UPDATE_PHOTODATA mSlideModel error:"+e);
						  }
						  
						  if(mSlideView != null){
			    				mSlideView.setVisibility(GLView.VISIBLE);
			    			}
						  if(mPhotoView != null){
				    				mPhotoView.setVisibility(GLView.VISIBLE);
				    			}
			    			
							
							
	    					// Only the full-photo state arms the idle timer. The other states keep
	    					// their current timing.
	    					if(MAINPHOTOVIEW_STATE_PHOTO_FULL == mUiState){
	    						mHandler.sendEmptyMessageDelayed(MSG_CHANGE_TO_SLIDEPHOTO, SLIDESHOW_TIMEOUT);
	    					}
	    					
	    					requestLayout();
						}
					}
					
					break;
				}
				case MSG_SHOW_EMPTY_PROMPT:{
					showEmptyPromptText();
					break;
				}
				case MSG_HIDE_EMPTY_PROMPT:{
					hideEmptyPromptText();
					break;
				}
				case MSG_SHOW_PHOTOINDEX_PROMPT:{
					showPhotoIndexPromptText();
					break;
				}
				case MSG_HIDE_PHOTOINDEX_PROMPT:{
					hidePhotoIndexPromptText();
					break;
				}
				case MSG_CHANGE_TO_FULLPHOTO:{
					Log.i(TAG, "handleMessage MSG_CHANGE_TO_FULLPHOTO");
					
					// The state is set before the views are swapped. A slide callback still in
					// flight then sees a state that is not SLIDE, and loadNextBitmap and
					// showPendingBitmap return.
					mUiState=MAINPHOTOVIEW_STATE_PHOTO_FULL;
					if(mSlideView != null){
						mSlideView.setVisibility(GLView.INVISIBLE);
					}
					mPhotoView.setVisibility(GLView.VISIBLE);
    				showPhotoIndexPromptText();
    				
    				requestLayout();
					break;
				}
				case MSG_CHANGE_TO_EMPTYPHOTO:{
					Log.i(TAG, "handleMessage MSG_CHANGE_TO_EMPTYPHOTO");
					// Only hides the filmstrip. The empty prompt appears through render, which
					// posts MSG_SHOW_PHOTO_EMPTY every frame in the empty state.
					showFilmStrip(false);
					
					break;
				}
				case MSG_CHANGE_TO_SLIDEPHOTO:{
					Log.i(TAG, "handleMessage MSG_CHANGE_TO_SLIDEPHOTO");
					
					// With no set or zero items the slideshow is skipped and the view drops to the
					// empty state.
					if(mPhotoMediaSet == null || mPhotoMediaSet.getMediaItemCount()<=0){
						mHandler.sendEmptyMessage(MSG_CHANGE_TO_EMPTYPHOTO);
		    			break;
		    		}
		    		
		    		if(mSlideModel == null || mSlideView == null){
		    			// First switch: the state must be SLIDE before loadNextBitmap, which
		    			// returns in any other state. The photo view stays visible until the next
		    			// render hides it.
		    			mUiState=MAINPHOTOVIEW_STATE_PHOTO_SLIDE;
		    			initializeSlideShowView();
		    			initializeSlideShowData();
	        			mSlideModel.resume();
	        			loadNextBitmap();
	    				hideEmptyPromptText();
	    				hidePhotoIndexPromptText();
	    				requestLayout();
	    				break;
		    		}
					
					// Already in the slideshow, so a late or duplicate timer message changes
					// nothing.
					if(mUiState == MAINPHOTOVIEW_STATE_PHOTO_SLIDE){
						break;
					}
					
					
										
					mUiState=MAINPHOTOVIEW_STATE_PHOTO_SLIDE;
					
					// Later switches start the slideshow from the photo currently shown. The
					// existing source and its item cache are reused, and the old adapter is paused
					// first.
					int mIndex=mPhotoModel.getCurrentIndex();
					
					if(mSlideModel != null){
	        			mSlideModel.pause();
	        		}
					
					if(mSlideSequentialSource == null){
	        			mSlideSequentialSource=new SequentialSource(mPhotoMediaSet, true);
	        		}
					
					mSlideModel = new SlideshowDataAdapter(mActivity, mSlideSequentialSource, mIndex, null);
					mSlideModel.resume();
					
        			loadNextBitmap();
    				hideEmptyPromptText();
    				hidePhotoIndexPromptText();
					
    				
					
					break;
				}
				case MSG_SHOW_PHOTO_FULL: {
					// Each render frame posts one of these four messages. The state check drops a
					// message whose state changed before it was handled.
					if(mUiState == MAINPHOTOVIEW_STATE_PHOTO_FULL){
						hideEmptyPromptText();
						showPhotoIndexPromptText();
					}
					break;
				}
				case MSG_SHOW_PHOTO_THUMB: {
					if(mUiState == MAINPHOTOVIEW_STATE_PHOTO_THUMB){
						showPhotoIndexPromptText();
					}
					break;
				}
				case MSG_SHOW_PHOTO_EMPTY: {
					if(mUiState == MAINPHOTOVIEW_STATE_PHOTO_EMPTY){
						showEmptyPromptText();
						hidePhotoIndexPromptText();
					}
					break;
				}
				case MSG_SHOW_PHOTO_SLIDE: {
					if(mUiState == MAINPHOTOVIEW_STATE_PHOTO_SLIDE){
						hideEmptyPromptText();
						hidePhotoIndexPromptText();
					}
					break;
				}
				case MSG_LOAD_NEXT_BITMAP: {
					loadNextBitmap();
		    		break;
				}
				case MSG_SHOW_PENDING_BITMAP: {
					showPendingBitmap();
		    		break;
				}
				case MSG_INIT_MEDIASET_FINISHED: {
					Log.d(TAG, "MSG_INIT_MEDIASET_FINISHED");
					// Pauses and drops the old adapters and filmstrip first. initializePhotoData
					// then sees mPhotoModel null and builds a new adapter for the new set. The
					// slideshow is rebuilt only when the idle timer next fires.
					releaseDataRelatedMediaSet();
					if(checkNeedShowEmpty()){
						Log.e(TAG, "mMediaSetPath == null");
						mUiState=MAINPHOTOVIEW_STATE_PHOTO_EMPTY;
						mPhotoMediaSet = null;
			    	}else{
						
						// initializePhotoData sets the state to FULL once it has read the first
						// item, so the timer check below normally passes.
						initializePhotoViews();
						initializePhotoData();
						if(mIsActive){
								  try {
									if(mPhotoModel != null){
										  mPhotoModel.resume();
										  Log.i(TAG, "handleMessage mPhotoModel.resume done");
										  mPhotoView.resume();
										  mPhotoView.setVisibility(GLView.VISIBLE);
									   }
								  } catch (Exception e) {
									Log.e(TAG, "MSG_UPDATE_PHOTODATA mPhotoModel error:"+e);
								}
									
													    			
								if(MAINPHOTOVIEW_STATE_PHOTO_FULL == mUiState){
									// hasMessages stops a second timer being queued, for example
									// when onLoadingFinished has already armed one.
									if(!mHandler.hasMessages(MSG_CHANGE_TO_SLIDEPHOTO)){
										mHandler.sendEmptyMessageDelayed(MSG_CHANGE_TO_SLIDEPHOTO, SLIDESHOW_TIMEOUT);
									}								
								}
						}
			    	}
					requestLayout();
					break;
				}
				case MSG_UPDATE_PHOTODATA_SETTING_CHANGED:{
					Log.i(TAG, "handleMessage MSG_UPDATE_PHOTODATA_SETTING_CHANGED");
					// When no albums are selected, initMediaSet sets the empty state
					// synchronously, and the branch below cancels the timer and slide messages.
					// When albums are selected, the load runs on the pool and this branch resumes
					// the current model. MSG_INIT_MEDIASET_FINISHED rebuilds it later.
					updateDataWhenSettingChanged();
					if(settingChanged){
							Log.d(TAG, "settingChanged true");
							if(mUiState == MAINPHOTOVIEW_STATE_PHOTO_EMPTY){
								mHandler.removeMessages(MSG_CHANGE_TO_SLIDEPHOTO);
								mHandler.removeMessages(MSG_LOAD_NEXT_BITMAP);
							}else{
								try {
				    				  if(mPhotoModel != null){
										  mPhotoModel.resume();
										  Log.i(TAG, "handleMessage mPhotoModel.resume done");
										  mPhotoView.resume();
									  }
				    			  } catch (Exception e) {
									Log.e(TAG, "MSG_UPDATE_PHOTODATA mPhotoModel error:"+e);
								}
								if(mPhotoView != null){
				    				mPhotoView.setVisibility(GLView.VISIBLE);
				    			}
				    					
								if(mSlideView != null){
									mSlideView.setVisibility(GLView.INVISIBLE);
				    					}
				    			
								mHandler.sendEmptyMessageDelayed(MSG_CHANGE_TO_SLIDEPHOTO, SLIDESHOW_TIMEOUT);
			    			}
											
			    			// Cleared only after initMediaSet has started, so initialize() and
			    			// initializePhotoData() still see the flag during this message.
			    			settingChanged=false;
					}
					requestLayout();
					break;
				}
				default: throw new AssertionError(message.what);
				}
			}
		};
        
        // Must come after the handler exists, because the load's callback posts
        // MSG_INIT_MEDIASET_FINISHED to it.
        initMediaSet();
        
		Log.i(TAG, "MainPhotoView-->");
    }
    
    @Override
	protected void onLayout(
            boolean changeSize, int l, int t, int r, int b) {
    	
    	if(!mShownInAlbumSet){
			Log.e(TAG, "no Shown");
			return;
    	}
    	
    	Log.i(TAG, "onLayout top:"+t+" bottom:"+b);
    	
    	// Stores the size and the parent-relative top and bottom for the overlay views. Children
    	// are laid out from (0,0) in this view's own coordinates.
    	mWidth=r-l;
		mHeight=b-t;
		mViewTop=t;
		mViewBottom=b;
		
		if(MAINPHOTOVIEW_STATE_PHOTO_FULL == mUiState){
			mPhotoView.layout(0, 0, mWidth, mHeight);
			if(mSlideView != null){
				// The slideshow is inset by 1/13 of the height at the top and bottom. Example: a
				// height of 1300 gives 100 to 1200.
				mSlideView.layout(0, mHeight/13, mWidth, mHeight*12/13);
			}
			
		}else if(MAINPHOTOVIEW_STATE_PHOTO_THUMB == mUiState){
			PositionRepository repos = PositionRepository.getInstance(mActivity);
	        // Resets the shared filmstrip position offset before the strip is measured.
	        repos.setOffset(0, 0);  
	        
	        if(mFilmStripView != null){
	        	  // The strip is measured at exactly this view's width with an unspecified height,
	        	  // then placed so that its bottom sits one tenth of the height above the bottom.
	        	  // Example: height 1000 and a measured strip of 200 give 700 to 900.
	        	  mFilmStripView.measure(View.MeasureSpec.makeMeasureSpec(r-l, View.MeasureSpec.EXACTLY), 0);
    			  int h = mFilmStripView.getMeasuredHeight();
    			  mFilmStripView.layout(0, mHeight-h-mHeight/10, r, mHeight-mHeight/10);
	        }
			  
			
			mPhotoView.layout(0, 0, mWidth, mHeight);
		}else if(MAINPHOTOVIEW_STATE_PHOTO_WALL == mUiState){

		}else if(MAINPHOTOVIEW_STATE_PHOTO_SLIDE == mUiState){
			mSlideView.layout(0, mHeight/13, mWidth, mHeight*12/13);
		}else if(MAINPHOTOVIEW_STATE_PHOTO_COVER == mUiState){
		}else if(MAINPHOTOVIEW_STATE_PHOTO_EMPTY == mUiState){
			
		}else{
			Log.e(TAG, "onLayout state error:"+mUiState);
		}
    }

    public void pause(){
    	    	
    	if(!mShownInAlbumSet){
			Log.e(TAG, "no Shown");
			return;
    	}
    	
    	Log.i(TAG, "-->pause");
    	
    	// While hidden, pause and resume do nothing only when already paused or resumed: hiding
    	// stops no model.
    	if(mVisibility ==GLView.INVISIBLE && !mIsActive){
    		Log.i(TAG, "INVISIBLE");
    		return;
    	}
    	
    	// Cleared before anything else, so an async slide callback that finishes during pause
    	// finds mIsActive false and posts nothing.
    	mIsActive = false;
    	
    	// Cancels the 15 UI messages. MSG_UPDATE_PHOTODATA_SETTING_CHANGED and
    	// MSG_INIT_MEDIASET_FINISHED are not removed, so a media-set load or settings update that
    	// is already queued still runs after pause.
    	mHandler.removeMessages(MSG_UPDATE_DEFERRED);
        mHandler.removeMessages(MSG_UPDATE_PHOTODATA);
        mHandler.removeMessages(MSG_SHOW_EMPTY_PROMPT);
        mHandler.removeMessages(MSG_HIDE_EMPTY_PROMPT);
        mHandler.removeMessages(MSG_SHOW_PHOTOINDEX_PROMPT);
        mHandler.removeMessages(MSG_HIDE_PHOTOINDEX_PROMPT);
        mHandler.removeMessages(MSG_CHANGE_TO_FULLPHOTO);
        mHandler.removeMessages(MSG_CHANGE_TO_EMPTYPHOTO);
        mHandler.removeMessages(MSG_LOAD_NEXT_BITMAP);
        mHandler.removeMessages(MSG_SHOW_PENDING_BITMAP);
        mHandler.removeMessages(MSG_SHOW_PHOTO_FULL);
        mHandler.removeMessages(MSG_SHOW_PHOTO_THUMB);
        mHandler.removeMessages(MSG_SHOW_PHOTO_EMPTY);
        mHandler.removeMessages(MSG_SHOW_PHOTO_SLIDE);
        mHandler.removeMessages(MSG_CHANGE_TO_SLIDEPHOTO);
        
        
        try {
			 if(mPhotoModel != null){
				 mPhotoModel.pause();
				 mPhotoView.pause();
			 }
		} catch (Exception e) {
			Log.e(TAG, "pause mPhotoModel error:"+e);
		}
        
        try {
			if(mSlideModel != null){
				mSlideModel.pause();
				// The slideshow view's textures are released here. On resume, showPendingBitmap
				// draws the held slide again, or loadNextBitmap fetches a new one.
				mSlideView.release();
			 }
		} catch (Exception e) {
			Log.e(TAG, "pause mSlideModel error:"+e);
		}
        
       
        
        
        if(mFilmStripView != null){
        	mFilmStripView.pause();
        }
        
        hideEmptyPromptText();
        hidePhotoIndexPromptText();
        
        mDisableAdditionalView=false;
		
		Log.i(TAG, "pause-->");
    }

    
    public void resume(){
    	
    	if(!mShownInAlbumSet){
			Log.e(TAG, "no Shown");
			return;
    	}
    	
    	Log.i(TAG, "-->resume");
    	
    	if(mVisibility ==GLView.INVISIBLE && mIsActive){
    		Log.i(TAG, "INVISIBLE");
    		return;
    	}
    	

        // Set before the slideshow calls below, because loadNextBitmap only requests a slide while
        // active.
        mIsActive = true;
        if (mPhotoModel != null) {
        	mPhotoModel.resume();
        	if(mPhotoView != null){
        		mPhotoView.resume();
        	}
        }   
        
        if(mFilmStripView != null){
        	mFilmStripView.resume();
        }
        
        if(mSlideModel!=null){
        	mSlideModel.resume();
        	
        	// Redraws the slide fetched before pause, if there is one. Both calls return unless
        	// the state is SLIDE and the view is visible.
        	if(mPendingSlide != null){
        		showPendingBitmap();
        	}else{
        		loadNextBitmap();
        	}
        }
        
        if(settingChanged){
        	// The 500 ms delay runs the settings reload after the resumed models have started.
        	mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PHOTODATA_SETTING_CHANGED, 500);
		}
        
        // The full-photo state restarts its 5 s idle timer on resume, unless hidden: showing
        // starts it then.
        if(MAINPHOTOVIEW_STATE_PHOTO_FULL == mUiState && mVisibility == GLView.VISIBLE){
        	mHandler.removeMessages(MSG_CHANGE_TO_SLIDEPHOTO);
        	mHandler.sendEmptyMessageDelayed(MSG_CHANGE_TO_SLIDEPHOTO, SLIDESHOW_TIMEOUT);
        }else if(MAINPHOTOVIEW_STATE_PHOTO_THUMB == mUiState){
			
		}else if(MAINPHOTOVIEW_STATE_PHOTO_WALL == mUiState){
			
		}else if(MAINPHOTOVIEW_STATE_PHOTO_SLIDE == mUiState){
			
		}else if(MAINPHOTOVIEW_STATE_PHOTO_COVER == mUiState){
			
		}else if(MAINPHOTOVIEW_STATE_PHOTO_EMPTY == mUiState){
			
		}
        
                		
		Log.i(TAG, "resume-->");
    }
    
    public void destroy(){	
    	if(!mShownInAlbumSet){
			Log.e(TAG, "no Shown");
			return;
    	}
    	
    	Log.i(TAG, "-->destroy");
		                                 
        // Only drops references and detaches listeners. Pausing the adapters is done in pause().
        // The filmstrip and both overlay views are released and removed from gallery_root.
        if (mPhotoModel != null) {
        	mPhotoModel.releaseDataListener();
            mPhotoModel = null;
        }
        
        if(mPhotoView != null){
        	mPhotoView=null;
        }
        
        if(mSlideModel!=null){
        	mSlideModel = null;
       }
        
        if(mSlideView != null){
        	mSlideView.setListener(null);
        	mSlideView = null;
        }
       
       
       if(mPendingSlide !=null){
    	   mPendingSlide=null;
       }
       
       if(mFilmStripView != null){
        	mFilmStripView.release();
        	mFilmStripView = null;
        }
       
      
       
       releaseEmptyPromptText();
       releasePhotoIndexPromptText();

        
		Log.i(TAG, "destroy-->");
    }
    
    
    private void initialize(){
    	Log.i(TAG, "-->initialize mInitialized:"+mInitialized);
    	
    	// A pending settings change forces initMediaSet to run again, even when initialization is
    	// already done.
    	if(settingChanged){
    		mInitialized=false;
    	}
    	
    	if(!mInitialized){
    		initMediaSet();
    		mInitialized=true;
        	Log.i(TAG, "initialize");
        	
        	
        	Log.i(TAG, "initialize-->");
    	}
    	
    }
    
    private void initializeData(){
    	Log.i(TAG, "-->initializeData");
    	
    	// Photo data comes first. The slideshow adapter starts at mPhotoCurrentIndex, which
    	// initializePhotoData resets to 0.
    	initializePhotoData();
    	initializeSlideShowData();
		
		Log.i(TAG, "initializeData-->");
    }
    
    private void initializeViews(){
    	Log.i(TAG, "-->initializeViews");
    	
    	initializePhotoViews();
    	initializeSlideShowView();
		
		Log.i(TAG, "initializeViews-->");
    }
    
    private void initializePhotoViews() {
    	Log.i(TAG, "-->initializePhotoViews");
    	
    	// Idempotent. A second call keeps the existing view, so its listener and component
    	// registration stay single.
    	if(mPhotoView != null){
    		Log.i(TAG, "photoview is initialized,ignore");
    		return;
    	}
    	
    	mPhotoView=new PhotoView(mActivity); 
    	
    	mPhotoView.setIsNormalMode(false);
    	mPhotoView.enableExternalScaleLimit(false);
        
        // The listener is created once and reused if the photo view is ever recreated. Most
        // callbacks do nothing in this preview.
        if(mPhotoViewListener == null){
        	mPhotoViewListener=new PhotoView.Listener() {
				
				@Override
				public void onUndoDeleteImage() {
					
				}
				
				@Override
				public void onUndoBarVisibilityChanged(boolean visible) {
					
				}
				
				@Override
				public void onSingleTapUp(int x, int y) {
					// Opens PhotoPage for a result at the current item and index. Nothing opens
					// while the set is empty or before onPhotoChanged has supplied a current
					// photo.
					MediaItem item = mCurrentPhoto;
					if (mPhotoMediaSet != null) {
	                    int index = mPhotoCurrentIndex;
	                	int mCount = mPhotoMediaSet.getMediaItemCount();
	                	if(mCount>0 && item != null && item.getPath() != null){
	            			Bundle data = new Bundle();
				            data.putInt(KEY_INDEX_HINT, index);
				            data.putString("media-set-path", mMediaSetPath);
				            data.putString(KEY_MEDIA_ITEM_PATH,item.getPath().toString());	                    
	                                   		
                			
                			mActivity.getStateManager().startStateForResult(
				                    PhotoPage.class, REQUEST_PHOTO, data);

	                	}else{
	            			Log.e(TAG, "onSingleTapUp error,item invalid");
	            			
	            		}
	                }
					
				}
				
				@Override
				public void onPictureCenter(boolean isCamera) {
					
				}
				
				@Override
				public void onFullScreenChanged(boolean full) {
					
				}
				
				@Override
				public void onFilmModeChanged(boolean enabled) {
					
				}
				
				@Override
				public void onDeleteImage(Path path, int offset) {
					
				}
				
				@Override
				public void onCurrentImageUpdated() {
					
				}
				
				@Override
				public void onCommitDeleteImage() {
					
				}
				
				@Override
				public void onActionBarWanted() {
					
				}
				
				@Override
				public void onActionBarAllowed(boolean allowed) {
					
				}
				
				@Override
				public void hasBeenTouched(boolean beTouched) {
					 // Any touch in the full-photo state pushes the idle timer back by a full 5 s,
					 // unless the thumbnail mode has disabled restarts.
					 if(MAINPHOTOVIEW_STATE_PHOTO_FULL == mUiState && mStoreSlide){
					        	mHandler.removeMessages(MSG_CHANGE_TO_SLIDEPHOTO);
					        	mHandler.sendEmptyMessageDelayed(MSG_CHANGE_TO_SLIDEPHOTO, SLIDESHOW_TIMEOUT);
					}
				}
				
				@Override
				public boolean onScroll(float dx, float dy, float totalX,
						float totalY) {
					

					return false;
				}
				
				@Override
				public boolean onFling(float velocityX, float velocityY) {
					
					Log.i(TAG,"onFling velocityX:"+velocityX+" velocityY:"+velocityY+" mUiState:"+mUiState);
					
					// An upward fling hides the whole preview through the outer listener. With no
					// listener set, the fling is left to the photo view.
					if(checkSpecialFling(velocityX, velocityY)){
						Log.d(TAG, "onFling 1");
						if(mListener != null){
							Log.d(TAG, "onFling 1");
							mListener.onHide();
							return true;
						}
					}
					
					return false;
				}
			};
        }
        mPhotoView.setListener(mPhotoViewListener);
        
        mPhotoView.setHalfScreen(true);
                
        // Added as a child so that layout, render and touch reach it.
        addComponent(mPhotoView);
        
        
    	Log.i(TAG, "initializePhotoViews-->");
    }
    
    private void initializePhotoData(){
    	Log.i(TAG, "-->initializePhotoData");
    	
    	// Rebuilds when settings changed or when no adapter exists. The precondition is a non-null
    	// mPhotoMediaSet; every caller checks it or has just loaded it.
    	if(settingChanged || mPhotoModel == null){
    		Path itemPath;
    		
    		mPhotoCurrentIndex=0;
    		
    		Log.v(TAG, "mMediaSetPath: "+mMediaSetPath);

    		int mCount=mPhotoMediaSet.getMediaItemCount();
    		
    		if(mCount>0){
    			try{
    				// Reads only the first item's path, so the adapter always opens at index 0.
    				// With zero items or a read failure the state becomes EMPTY and no adapter is
    				// built.
    				itemPath=mPhotoMediaSet.getMediaItem(0, 1).get(0).getPath();
    				
    				mUiState=MAINPHOTOVIEW_STATE_PHOTO_FULL;
    				Log.e(TAG,"MAINPHOTOVIEW_STATE_PHOTO_FULL 1");
    			}catch(Exception e){
    				Log.e(TAG, "initializeData error:"+e);
    				mUiState=MAINPHOTOVIEW_STATE_PHOTO_EMPTY;
    				return;
    			}
    		}else{
    			mUiState=MAINPHOTOVIEW_STATE_PHOTO_EMPTY;
    			return;
    		}
    		
    		// The old adapter is paused and its listener detached before it is replaced, so it no
    		// longer reports into mPhotoCurrentIndex.
    		if(mPhotoModel != null){
        		mPhotoModel.pause();
        		mPhotoModel.releaseDataListener();
        	}
            mPhotoModel = new PhotoDataAdapter(mActivity, mPhotoView, mPhotoMediaSet,
                    itemPath, mPhotoCurrentIndex, -1, false, false, true);
            
            // The view must get the new adapter before the data listener is attached, because the
            // listener's callbacks call mPhotoView.
            mPhotoView.setModel(mPhotoModel);
    		
    		if(mPhotoDataListener == null){
    			mPhotoDataListener = new PhotoDataAdapter.DataListener(){

                    @Override
                    public void onPhotoChanged(int index, Path item) {
                    	Log.i(TAG, "onPhotoChanged:"+index);
                        // Records the new index even when item is null. The current photo and the
                        // filmstrip focus change only when a path came with it.
                        mPhotoCurrentIndex = index;

                        if(item != null && mPhotoModel != null){
	                        MediaItem photo = mPhotoModel.getMediaItem(0);
	                        if(photo != null){
	                        	 updateCurrentPhoto(photo,false);
	                        }
	                        
	                        if(mFilmStripView != null){
	                        	mFilmStripView.unSelectAll();
	                        	mFilmStripView.setFocusIndex(index);
	                        }
                        }
                    }
                    @Override
                    public void moveTo(int index) {
                        
                    }
                    

                    @Override
                    public void onLoadingFinished(boolean loadingFailed) {
                    	Log.i(TAG, "onLoadingFinished");
                    	    
                    	if(mMediaSetPath != null && mPhotoMediaSet != null){
                    		// An empty adapter moves to the empty state once. The check against
                    		// EMPTY keeps repeated empty loads from re-posting the message.
                    		if(mPhotoModel == null || mPhotoModel.isEmpty()){
                    			Log.i(TAG, "onLoadingFinished2");
                    			
        						mPhotoCurrentIndex=0;
        						
        						if(mUiState != MAINPHOTOVIEW_STATE_PHOTO_EMPTY){
        							mUiState=MAINPHOTOVIEW_STATE_PHOTO_EMPTY;
        							mHandler.sendEmptyMessage(MSG_CHANGE_TO_EMPTYPHOTO);
        						}
        						
        					}else{
        						Log.i(TAG, "onLoadingFinished1");
        						// The set shrank below the stored index. Clamp to the last item
        						// and jump there. Example: count 10 dropping to 6 with index 8
        						// gives index 5.
        						if(mPhotoCurrentIndex >= mPhotoMediaSet.getMediaItemCount()){
        							mPhotoCurrentIndex=mPhotoMediaSet.getMediaItemCount()-1;
        							if(mPhotoView != null && mPhotoCurrentIndex>=0){
    	                				mPhotoView.jumpTo(mPhotoCurrentIndex);
        							}
    	                        }else{
    	                        	MediaItem photo = mPhotoModel.getMediaItem(0);
    	                        	if(photo != null){
    	                        		// When the view was empty, the update is forced even for
    	                        		// the same photo. The view then switches to the full photo
    	                        		// and arms the idle timer if restarts are allowed.
    	                        		updateCurrentPhoto(photo,MAINPHOTOVIEW_STATE_PHOTO_EMPTY==mUiState ? true : false);
    	                        		
    	                        		 if(MAINPHOTOVIEW_STATE_PHOTO_EMPTY==mUiState){
    	                        			mHandler.sendEmptyMessage(MSG_CHANGE_TO_FULLPHOTO);
    	                        			
    	                        			if(mStoreSlide){
    	        	                        	if(!mHandler.hasMessages(MSG_CHANGE_TO_SLIDEPHOTO)){
    	        	                        		mHandler.sendEmptyMessageDelayed(MSG_CHANGE_TO_SLIDEPHOTO, SLIDESHOW_TIMEOUT);
    	        	                        	}   	                        	
    	                        	   	    }		                        			
    	                        		}
    	                        	}
    	                                                  
    	                        }
        						
    	    				}
                    	}

                    }
                    @Override
                    public void onLoadingStarted() {
                    	Log.i(TAG, "onLoadingStarted");
                    }
                };
    		}
            
    		mPhotoModel.setDataListener(mPhotoDataListener);   
    		
    		Log.i(TAG, "initializePhotoData-->");
    	}else{
    		Log.i(TAG, "photo data is initialized,ignore");
    	}
    	
    }
    
    private void initializeSlideShowView(){
    	Log.i(TAG, "-->initializeSlideShowView");
    	
    	if(mSlideView != null){
    		Log.i(TAG, "slide show view is initialized,ignore");
    		return;
    	}
    	
    	// Built with the application context. The listener is created once and shared by any later
    	// view.
    	mSlideView = new SlideshowView(mActivity.getApplicationContext(),false);      
    						                                        
        if(mSlideViewListener == null){
			mSlideViewListener = new SlideshowView.Listener() {			
				@Override
				public boolean onSingleTapUp(float x, float y) {
					
					if(mPhotoMediaSet != null && mPhotoMediaSet.getMediaItemCount()>0){
						// A tap with a slide on screen returns to the full photo at that slide's
						// position. The index is taken modulo the count because the repeating
						// source wraps. Example: slide index 13 in a set of 5 gives photo 3.
						if(mPendingSlide != null){
							mUiState=MAINPHOTOVIEW_STATE_PHOTO_FULL;
							Log.e(TAG,"MAINPHOTOVIEW_STATE_PHOTO_FULL 2");
							mSlideView.setVisibility(GLView.INVISIBLE);
							mHandler.sendEmptyMessage(MSG_CHANGE_TO_FULLPHOTO);
							
							// Returning from the slideshow allows idle restarts again, even after
							// thumbnail mode, and starts a fresh 5 s timer.
							mStoreSlide=true;
							mHandler.removeMessages(MSG_CHANGE_TO_SLIDEPHOTO);
		        			mHandler.sendEmptyMessageDelayed(MSG_CHANGE_TO_SLIDEPHOTO, SLIDESHOW_TIMEOUT);
							
							if(mPhotoModel != null){
								mPhotoModel.moveTo(mPendingSlide.index%mPhotoMediaSet.getMediaItemCount());
							}
						}
					}else{
						mUiState=MAINPHOTOVIEW_STATE_PHOTO_EMPTY;
						mHandler.sendEmptyMessage(MSG_CHANGE_TO_EMPTYPHOTO);
					}
					
					// Stops the slide chain, whatever the branch. The pending slide is kept and is
					// not cleared.
					mHandler.removeMessages(MSG_LOAD_NEXT_BITMAP);
					mHandler.removeMessages(MSG_SHOW_PENDING_BITMAP);
        			
					
					return true;
				}
				
				@Override
				public boolean onFling(float velocityX, float velocityY) {
					
					if(checkSpecialFling(velocityX, velocityY)){
						Log.d(TAG, "onFling 2");
						if(mListener != null){
							Log.d(TAG, "onFling 2");
							mListener.onHide();
							return true;
						}
					}
					
					return false;
					
				}
			};
        }
        
        mSlideView.setListener(mSlideViewListener);      
        
        addComponent(mSlideView);
		
		Log.i(TAG, "initializeSlideShowView-->");
    }
    
    private void initializeSlideShowData(){
    	Log.i(TAG, "-->initializeSlideShowData");
		
		if(mSlideModel != null){
			// The old adapter is paused before it is replaced, so its callbacks no longer post
			// slides.
			mSlideModel.pause();
		}
		
		if(mPhotoMediaSet != null){
			// Every call builds a new source and adapter starting at the photo shown.
			mSlideSequentialSource=new SequentialSource(mPhotoMediaSet,true);
			mSlideModel = new SlideshowDataAdapter(mActivity, mSlideSequentialSource, mPhotoCurrentIndex, null);
		}else{
			Log.i(TAG, "initializeSlideShowData: mPhotoMediaSet is null");
		}
		
		Log.i(TAG, "initializeSlideShowData-->");
    }
   
    /**
     * Feeds the slideshow from a window of up to 32 items cached from the media set. In repeat
     * mode the index wraps modulo the current count. Example: count 10 with index 23 reads item 3.
     */
    private static class SequentialSource implements SlideshowDataAdapter.SlideshowSource {
        private static final int DATA_SIZE = 32;

        private ArrayList<MediaItem> mData = new ArrayList<MediaItem>();
        private int mDataStart = 0;
        private final MediaSet mMediaSet;
        /**
         * Starts at -1, so the first reload always takes the set's version.
         */
        private long mDataVersion = -1;
        private final boolean mRepeat;
        /**
         * Only one content listener is forwarded to the media set at a time.
         */
        private ContentListener listener = null;

        public SequentialSource(MediaSet mediaSet, boolean repeat) {
            mMediaSet = mediaSet;
            mRepeat = repeat;
        }

        @Override
        public int findItemIndex(Path path, int hint) {
            return mMediaSet.getIndexOfItem(path, hint);
        }

        @Override
        public MediaItem getMediaItem(int index) {
            // The cached window is [mDataStart, mDataStart + size).
            int dataEnd = mDataStart + mData.size();
            MediaItem item = null;

            if (mRepeat) {
                int count = mMediaSet.getMediaItemCount();
                // An empty set returns null, which also avoids the modulo by zero.
                if (count == 0) {
                    return null;
                }
                index = index % count;
            }
            // If the data index is not in the cached range, refill the cache.
            if (index < mDataStart || index >= dataEnd) {
                // Example: with 0 to 31 cached, a request for 40 fetches 40 to 71. If the set
                // returns only 5 items, the window is 40 to 44. An empty result leaves item null.
                mData = mMediaSet.getMediaItem(index, DATA_SIZE);
                mDataStart = index;
                dataEnd = index + mData.size();
            }
            if (index >= mDataStart && index < dataEnd) {
                item = mData.get(index - mDataStart);
            }

            return item;
        }

        @Override
        public long reload() {
            long version = mMediaSet.reload();
            // A new set version empties the cache. An empty list makes dataEnd equal to
            // mDataStart, so the next getMediaItem always refetches.
            if (version != mDataVersion) {
                mDataVersion = version;
                mData.clear();
            }
            return mDataVersion;
        }

        @Override
        public void addContentListener(ContentListener listener) {
        	// A second add while one listener is registered is ignored. remove unregisters the
        	// listener passed in and clears the slot.
        	if(this.listener == null){
        		mMediaSet.addContentListener(listener);
        		this.listener = listener;
        	}
        }

        @Override
        public void removeContentListener(ContentListener listener) {
        	if(this.listener != null){
        		mMediaSet.removeContentListener(listener); 
        		this.listener = null;
        	}
        }
    }
    
    private void updateCurrentPhoto(MediaItem photo,boolean force) {       
            
        // Skips repeats of the same object unless forced. In film mode the UI update is debounced
        // through requestDeferredUpdate; otherwise it runs at once.
        if (mCurrentPhoto == photo && !force){
            return;
        }
        
        mCurrentPhoto = photo;
      
      
        if (mPhotoView.getFilmMode()) {        	
            requestDeferredUpdate();
        } else {
            updateUIForCurrentPhoto();
        }
    }
    
    private void requestDeferredUpdate() {
        // Every call moves the deadline to now+250 ms. Only the first call posts a message, and
        // that message re-posts itself until the latest deadline passes.
        mDeferUpdateUntil = SystemClock.uptimeMillis() + DEFERRED_UPDATE_MS;
        if (!mDeferredUpdateWaiting) {
            mDeferredUpdateWaiting = true;
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_DEFERRED, DEFERRED_UPDATE_MS);
        }
    }
    
    private void updateUIForCurrentPhoto() {
        if (mCurrentPhoto == null) {
            return;
        }

        // Asks for picture-center callbacks only when bit 0x8000 is set in the item's supported
        // operations and film mode is off.
        if(((mCurrentPhoto.getSupportedOperations() & 0x8000) != 0)  && !mPhotoView.getFilmMode()){
        	mPhotoView.setWantPictureCenterCallbacks(true);                	
        }
    }
    
    @Override
    protected void render(GLCanvas canvas) {
    	
    	if(!mShownInAlbumSet){
			Log.e(TAG, "no Shown");
			return;
    	}
    	
    	if(mVisibility !=GLView.VISIBLE){
    		Log.i(TAG, "render INVISIBLE");
    		return;
    	}
    	
    	// Children are drawn first. After that only messages are posted, so the Android overlay
    	// views change in the handler and not inside the GL render pass.
    	super.render(canvas);
    	
    	
    	if(MAINPHOTOVIEW_STATE_PHOTO_EMPTY == mUiState){
			if(mPhotoView != null){
				mPhotoView.setVisibility(GLView.INVISIBLE);
			}
			Log.i(TAG, "render drawDefualtPhoto");
			
			// Posted every frame while empty. The handler re-checks the state, then shows the
			// prompt and hides the index bar.
			mHandler.sendEmptyMessage(MSG_SHOW_PHOTO_EMPTY);
			
		}else if(MAINPHOTOVIEW_STATE_PHOTO_FULL == mUiState){
			mHandler.sendEmptyMessage(MSG_SHOW_PHOTO_FULL);
			
		}else if(MAINPHOTOVIEW_STATE_PHOTO_THUMB == mUiState){
			mHandler.sendEmptyMessage(MSG_SHOW_PHOTO_THUMB);
			
		}else if(MAINPHOTOVIEW_STATE_PHOTO_SLIDE == mUiState){
			// The slide state swaps the two views' visibility again on every frame.
			mPhotoView.setVisibility(GLView.INVISIBLE);
			mSlideView.setVisibility(GLView.VISIBLE);
			
			mHandler.sendEmptyMessage(MSG_SHOW_PHOTO_SLIDE); 	
			
		}else{
			
		}
		
		
		
	}
    
    
    private void drawDefualtPhoto(GLCanvas canvas){
		if(mEmptyBg == null){
			// The texture is created once, on the first call, and drawn over the whole view.
			mEmptyBg=new ResourceTexture(mActivity,R.drawable.bg_gallery_default_1);
		}
 
		mEmptyBg.draw(canvas, 0, 0, mWidth, mHeight);
	}
    
    private void initEmptyPromptTextView(){
		if(mEmptyView == null){
			if(mGalleryRoot != null){
				// Inflated only once and added to gallery_root at this view's top with the size
				// from the last layout. A later call only refreshes the text.
				mEmptyView=mActivity.getLayoutInflater().inflate(R.layout.empty_mainphoto_indicator, null);
				mEmptyText=(TextView)mEmptyView.findViewById(R.id.empty_mainphoto_text);
				
				
				
				// A null set path means no album is selected in settings. Otherwise the selected
				// albums have no items.
				if(mMediaSetPath==null){
					mEmptyText.setText(R.string.mainphotoview_no_albums_select);
				}else{
					mEmptyText.setText(R.string.mainphotoview_empty_albums);
				}
				
				RelativeLayout.LayoutParams layoutpara=new RelativeLayout.LayoutParams(mWidth, mHeight);
				layoutpara.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutpara.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layoutpara.setMargins(0, mViewTop, 0, 0);
				
				mGalleryRoot.addView(mEmptyView,layoutpara);
			}
		}else{
			if(mMediaSetPath==null){
				mEmptyText.setText(R.string.mainphotoview_no_albums_select);
			}else{
				mEmptyText.setText(R.string.mainphotoview_empty_albums);
			}	
		}
	}
    
    private void showEmptyPromptText(){
    	if(!mDisableAdditionalView){
    		initEmptyPromptTextView(); 
    		if(mEmptyView != null){
    			mEmptyView.setVisibility(View.VISIBLE);	
    		}
    	}
    	
    }
        
    private void hideEmptyPromptText(){
    	if(mEmptyView != null){
	        // GONE keeps the view in gallery_root for reuse. releaseEmptyPromptText removes it.
	        mEmptyView.setVisibility(View.GONE);
	    }
    }
    
    private void releaseEmptyPromptText(){
    	if(mEmptyView != null && mGalleryRoot != null){
    		mGalleryRoot.removeView(mEmptyView);
    		mEmptyView=null;
 	    }
    }
    
    private void initPhotoIndexPromptTextView(){
    	if(mPhotoIndexView == null && mGalleryRoot != null){
    	    mPhotoIndexView=new LinearLayout(mActivity);
    	    float fontsize = getFontSize();
    	int layoutWidth = mWidth;
    	// The bar height is one seventh of the view height, scaled by the system font scale.
    	// Integer division comes first. Example: height 700 at scale 1.15 gives 100 × 1.15 = 115.
    	int layoutHeight = (int) (mHeight/7 * fontsize);
    	Log.v(TAG,"font layoutHeight:"+layoutHeight);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
    	mPhotoIndexView.setLayoutParams(llp);
    	mPhotoIndexView.setBackgroundResource(R.color.mainphotoview_title_bg); 	
    	mPhotoIndexView.setGravity(Gravity.CENTER_VERTICAL);
    	mPhotoIndexView.setOrientation(LinearLayout.HORIZONTAL);
				
	    mTvPhotoIndex=new TextView(mActivity);
	    mTvPhotoIndex.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
	    mTvPhotoIndex.setTextColor(mActivity.getResources().getColor(R.color.photo_index_text));	
	    mTvPhotoIndex.setSingleLine(true);
	    mTvPhotoIndex.setGravity(Gravity.CENTER_VERTICAL);
	    mTvPhotoIndex.setEllipsize(TextUtils.TruncateAt.END);
				
	    mTvPhotoIndex.setWidth(layoutWidth);
	    mTvPhotoIndex.setHeight(layoutHeight);
				
	    updatePhotoIndex();
				
	    mTvPhotoIndex.setText(mPhotoIndexPrompt);
	    
	    mPhotoIndexView.addView(mTvPhotoIndex);
				
	    RelativeLayout.LayoutParams layoutpara=new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
	    layoutpara.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    // A top margin of mViewBottom minus the bar height puts the bar at the bottom edge of this
	    // view inside gallery_root.
	    layoutpara.setMargins(0, mViewBottom-layoutHeight, 0, 0);
				
		mGalleryRoot.addView(mPhotoIndexView,layoutpara);
    	}

    }
    
    private void updatePhotoIndex(){
		// The index is shown 1-based. Example: index 2 in a set of 9 adds " (3/9)" to the title.
		// Requires mPhotoMediaSet to be non-null.
		int mCount=mPhotoMediaSet.getMediaItemCount();
		String mTitle = mActivity.getString(R.string.mainphotoview_photo_title);
		String mSubTitle=" ("+Integer.toString(mPhotoCurrentIndex+1)+"/"+Integer.toString(mCount)+")";
		mPhotoIndexPrompt = mTitle + mSubTitle;
	}
    
    private void showPhotoIndexPromptText(){
    	if(!mDisableAdditionalView){
    		if(mPhotoIndexView == null){
    			initPhotoIndexPromptTextView();
    	    }
    		if(mPhotoIndexView != null){
    			// The text is refreshed on every show, so it follows onPhotoChanged without any
    			// other update.
    			updatePhotoIndex();	
     	        mTvPhotoIndex.setText(mPhotoIndexPrompt);
     			mPhotoIndexView.setVisibility(View.VISIBLE);
     	    }	
    	}
    	
    }
    
    private void hidePhotoIndexPromptText(){
    	if(mPhotoIndexView != null){
    		mPhotoIndexView.setVisibility(View.GONE);
    	}
    }
    
    private void releasePhotoIndexPromptText(){
    	hidePhotoIndexPromptText();
    	// Removed from gallery_root and nulled, so the next show builds it again from the current
    	// size.
    	if(mPhotoIndexView != null && mGalleryRoot != null){
    		mGalleryRoot.removeView(mPhotoIndexView);
    		mPhotoIndexView=null;
    	}
    }
    
    
    private void showThumnail(boolean show){
    	Log.i(TAG,"showThumnail show:"+show);
		
		// Showing thumbnails stops the idle timer and blocks touch restarts. Hiding them returns
		// to the full state but does not re-arm the timer or restore mStoreSlide.
		showFilmStrip(show);
		
		if(show){
			mStoreSlide=false;
			mHandler.removeMessages(MSG_CHANGE_TO_SLIDEPHOTO);
			
			mUiState=MAINPHOTOVIEW_STATE_PHOTO_THUMB;
		}else{
			mUiState=MAINPHOTOVIEW_STATE_PHOTO_FULL;
		}
	}
    
    private void showFilmStrip(boolean show){
		if (show) {
			if(mFilmStripView != null){
				// Both branches do nothing while the strip has not been created.
				mFilmStripView.setVisibility(VISIBLE);
				mFilmStripView.show();
				mFilmStripView.requestLayout();
			}
		} else {
			if(mFilmStripView != null){
				mFilmStripView.hide();
				mFilmStripView.setVisibility(INVISIBLE);
				mFilmStripView.requestLayout();
			}
		}
	}
	
	private void initFilmStripView(){	
		final Config.MainPhotoView config = Config.MainPhotoView.get(mActivity);
		// Built over the current media set with margins and sizes from the MainPhotoView config.
		mFilmStripView=new FilmStripViewForASS(mActivity, mPhotoMediaSet,config.filmstripTopMargin,
				config.filmstripMidMargin,config.filmstripBottomMargin,config.filmstripContentSize,config.filmstripThumbSize,config.filmstripThumbFloatSize,config.filmstripThumbFloatGap);
				
		if(mFilmStripView != null){
			addComponent(mFilmStripView);
			mFilmStripView.setListener(this);			
			mFilmStripView.setUserInteractionListener(this);
			
			// The strip starts focused on the photo shown. It is resumed only while active, and it
			// starts hidden.
			mFilmStripView.setFocusIndex(mPhotoCurrentIndex);
			mFilmStripView.setStartIndex(mPhotoCurrentIndex);
			
			if(mIsActive){
				mFilmStripView.resume();	
			}
			
			showFilmStrip(false);
		}
	}
	
	@Override
	public boolean onSlotSelected(int slotIndex) {
		// A filmstrip slot tap moves the photo view to that index and returns whether jumpTo
		// accepted it.
		return mPhotoView.jumpTo(slotIndex);
	}

	@Override
	public void onUserInteraction() {
		
	}

	@Override
	public void onUserInteractionBegin() {
		
	}

	@Override
	public void onUserInteractionEnd() {
		
	}
	
	public void albumDataChanged(){
		
		if(!mShownInAlbumSet){
			Log.e(TAG, "no Shown");
			return;
    	}
		
		Log.i(TAG,"albumDataChanged");
		
		// Only the empty state reloads the media set. A preview that already has photos keeps its
		// current set.
		if(MAINPHOTOVIEW_STATE_PHOTO_EMPTY == mUiState){
			initMediaSet();
		}
		
	}
	
	private void loadNextBitmap() {
		Log.i(TAG,"-->loadNextBitmap");
		
		// Returns outside the slide state or while hidden. This is how switching to the full photo
		// or hiding ends the slideshow chain.
		if(MAINPHOTOVIEW_STATE_PHOTO_SLIDE != mUiState || mVisibility != GLView.VISIBLE){
			
			Log.i(TAG,"loadNextBitmap just return");
			return;
		}
		
		if(mIsActive){
			// The future completes off the handler thread. The callback therefore only stores the
			// slide and posts a message. A null slide triggers another fetch at once.
			mSlideModel.nextSlide(new FutureListener<SlideshowPage.Slide>() {
                @Override
                public void onFutureDone(Future<SlideshowPage.Slide> future) {
                	if(mIsActive){
                	mPendingSlide = future.get();
                    if (mPendingSlide != null) {
                        mHandler.sendEmptyMessage(MSG_SHOW_PENDING_BITMAP);
                    }else{
                    	mHandler.sendEmptyMessage(MSG_LOAD_NEXT_BITMAP);
                    }

                	}
                }
            });
			
			Log.i(TAG,"loadNextBitmap-->");
		}
	}
	
	private void showPendingBitmap() {
		Log.i(TAG,"-->showPendingBitmap");
		
		SlideshowPage.Slide slide=mPendingSlide; 
		// Re-checks the state and visibility, because this may run from a message queued before
		// the view changed.
		if(slide == null || MAINPHOTOVIEW_STATE_PHOTO_SLIDE != mUiState || mVisibility != GLView.VISIBLE){
			Log.i(TAG,"showPendingBitmap just return");
			return;
		}
		 
		
		mSlideView.setVisibility(VISIBLE);
		
		if (slide != null && slide.bitmap != null && !slide.bitmap.isRecycled()) {
						
			if(mWidth != 0 && mHeight != 0){
				int mOriginalWidth=0;
				int mOriginalHeight=0;
				boolean mNoRotation=true;
							
				mOriginalWidth=slide.bitmap.getWidth();
				mOriginalHeight=slide.bitmap.getHeight();
				
				// Rotations of 90° and 270° have an odd quarter-turn count. For those, the view's
				// width and height are swapped in both ratios.
				mNoRotation = (slide.item.getRotation()/90 & 0x01) == 0;
				
				boolean mLandscape=mOriginalWidth>mOriginalHeight ? true : false;
				float mViewLandscapeRadio=mNoRotation ? (float)mWidth/mHeight : (float)mHeight/mWidth;
				// The bitmap's aspect ratio divided by the view's. Example, no rotation, view
				// 1000×500: a 4000×1000 bitmap gives 500·4000 / (1000·1000) = 2.0, and a 1000×4000
				// bitmap gives 0.125.
				float mRadioCheck=(float)(mNoRotation ? mHeight*mOriginalWidth : mWidth*mOriginalWidth)/(float)((mNoRotation ? mWidth*mOriginalHeight : mHeight*mOriginalHeight));
				// Crop the bitmap to the view's aspect ratio when it is wider (landscape) or taller (portrait).
				boolean mNeedCrop=false;
				if(mLandscape){
					mNeedCrop=mRadioCheck>1.0f ? true : false;
				}else{
					mNeedCrop=mRadioCheck<1.0f ? true : false;
				}
				
				if(mNeedCrop){
					int mNewBitmapWidth=0;
					int mNewBitmapHeight=0;
					int mNewBitmapX=0;
					int mNewBitmapY=0;
					
					// Keeps the full height of a landscape bitmap, or the full width of a portrait
					// one, and centers the cut. Example: 4000×1000 in a 2:1 view gives 2000×1000
					// at x 1000. 1000×4000 gives 1000×500 at y 1750.
					mNewBitmapWidth=mLandscape ? (int)(mOriginalHeight*mViewLandscapeRadio*SLIDESHOW_PHOTO_SCALE_SIZE) : mOriginalWidth;
					mNewBitmapHeight=mLandscape ?  mOriginalHeight : (int)(mOriginalWidth/mViewLandscapeRadio*SLIDESHOW_PHOTO_SCALE_SIZE);
						
					mNewBitmapX=(mOriginalWidth-mNewBitmapWidth)/2;
					mNewBitmapY=(mOriginalHeight-mNewBitmapHeight)/2;
					
					try {
						Bitmap mNewBitmap=Bitmap.createBitmap(slide.bitmap, mNewBitmapX, mNewBitmapY, mNewBitmapWidth, mNewBitmapHeight);
						// On success the original is recycled and replaced by the crop. On failure
						// the original bitmap is shown uncropped.
						slide.bitmap.recycle();
						slide.bitmap=mNewBitmap;
					}catch (Exception ex){
						ex.printStackTrace();
						Log.e(TAG,"mOriginalWidth:"+mOriginalWidth);
						Log.e(TAG,"mOriginalHeight:"+mOriginalHeight);
						Log.e(TAG,"mNoRotation:"+mNoRotation);
						Log.e(TAG,"mRadioCheck:"+mRadioCheck);
						Log.e(TAG,"mNewBitmapWidth:"+mNewBitmapWidth);
						Log.e(TAG,"mNewBitmapHeight:"+mNewBitmapHeight);
						Log.e(TAG,"mNewBitmapX:"+mNewBitmapX);
						Log.e(TAG,"mNewBitmapY:"+mNewBitmapY);
					}
					
				}
			}
			
			try{
				// If the slideshow view throws or asserts on this bitmap, the slide is skipped and
				// the next one is loaded at once.
				mSlideView.next(slide.bitmap, slide.item.getRotation());
			} catch (Exception e) {
				Log.w(TAG, "next Exception: "+e);	
				mHandler.removeMessages(MSG_LOAD_NEXT_BITMAP);
				mHandler.sendEmptyMessage(MSG_LOAD_NEXT_BITMAP);
				return;			
			} catch (java.lang.AssertionError e) {
				Log.w(TAG, "next AssertionError: "+e);
				mHandler.removeMessages(MSG_LOAD_NEXT_BITMAP);
				mHandler.sendEmptyMessage(MSG_LOAD_NEXT_BITMAP);
				return;
			}
						
			// Removing first keeps a single timed chain. Each shown slide schedules the next fetch
			// 3 s later.
			mHandler.removeMessages(MSG_LOAD_NEXT_BITMAP);
			mHandler.sendEmptyMessageDelayed(MSG_LOAD_NEXT_BITMAP, SLIDESHOW_DELAY);
			
			Log.i(TAG,"showPendingBitmap-->");
		}else{
			// A slide with no bitmap, or with a recycled one, is skipped at once.
			mHandler.removeMessages(MSG_LOAD_NEXT_BITMAP);
			mHandler.sendEmptyMessage(MSG_LOAD_NEXT_BITMAP);
		}
	}
	
	@Override
	public void setVisibility(int visibility){
		
		if(!mShownInAlbumSet){
			Log.e(TAG, "no Shown");
			return;
    	}
		
		Log.i(TAG,"setVisibility visibility:"+visibility);
		
		// Stored first, because loadNextBitmap and showPendingBitmap, posted below, read
		// mVisibility.
		mVisibility=visibility;
		
		// Hiding passes the visibility on to each child, hides both prompts and cancels the same
		// 15 messages as pause(). The adapters keep running.
		if(visibility != GLView.VISIBLE){
			if(mPhotoView != null){
				mPhotoView.setVisibility(visibility);
			}
			if(mSlideView != null){
				mSlideView.setVisibility(visibility);
			}
			hideEmptyPromptText();
			hidePhotoIndexPromptText();
			if(mFilmStripView != null){
				mFilmStripView.setVisibility(visibility);
			}
			
			mHandler.removeMessages(MSG_UPDATE_DEFERRED);
	        mHandler.removeMessages(MSG_UPDATE_PHOTODATA);
	        mHandler.removeMessages(MSG_SHOW_EMPTY_PROMPT);
	        mHandler.removeMessages(MSG_HIDE_EMPTY_PROMPT);
	        mHandler.removeMessages(MSG_SHOW_PHOTOINDEX_PROMPT);
	        mHandler.removeMessages(MSG_HIDE_PHOTOINDEX_PROMPT);
	        mHandler.removeMessages(MSG_CHANGE_TO_FULLPHOTO);
	        mHandler.removeMessages(MSG_CHANGE_TO_EMPTYPHOTO);
	        mHandler.removeMessages(MSG_LOAD_NEXT_BITMAP);
	        mHandler.removeMessages(MSG_SHOW_PENDING_BITMAP);
	        mHandler.removeMessages(MSG_SHOW_PHOTO_FULL);
	        mHandler.removeMessages(MSG_SHOW_PHOTO_THUMB);
	        mHandler.removeMessages(MSG_SHOW_PHOTO_EMPTY);
	        mHandler.removeMessages(MSG_SHOW_PHOTO_SLIDE);
	        mHandler.removeMessages(MSG_CHANGE_TO_SLIDEPHOTO);
	        
		}else{
			// Showing restores what the state needs. Full re-arms the idle timer, thumb shows the
			// photo and strip, slide restarts the fetch chain, and empty shows the prompt.
			if(MAINPHOTOVIEW_STATE_PHOTO_FULL == mUiState){
				if(mPhotoView != null){
					mPhotoView.setVisibility(visibility);
				}
				mHandler.removeMessages(MSG_CHANGE_TO_SLIDEPHOTO);
				mHandler.sendEmptyMessageDelayed(MSG_CHANGE_TO_SLIDEPHOTO, SLIDESHOW_TIMEOUT);
			}else if(MAINPHOTOVIEW_STATE_PHOTO_THUMB == mUiState){
				if(mPhotoView != null){
					mPhotoView.setVisibility(visibility);
				}
				if(mFilmStripView != null){
					mFilmStripView.setVisibility(visibility);
				}
			}else if(MAINPHOTOVIEW_STATE_PHOTO_WALL == mUiState){
				
			}else if(MAINPHOTOVIEW_STATE_PHOTO_SLIDE == mUiState){
				if(mSlideView != null){
					mSlideView.setVisibility(visibility);
				}
				mHandler.sendEmptyMessage(MSG_LOAD_NEXT_BITMAP);
			}else if(MAINPHOTOVIEW_STATE_PHOTO_COVER == mUiState){
				
			}else if(MAINPHOTOVIEW_STATE_PHOTO_EMPTY == mUiState){
				showEmptyPromptText();
			}
		}
		
		super.setVisibility(visibility);
	}
	
	public void disableAdditionalView(boolean disable){
		
		if(!mShownInAlbumSet){
			Log.e(TAG, "no Shown");
			return;
    	}
		
		Log.i(TAG,"disableAdditionalView disable:"+disable);
		
		mDisableAdditionalView=disable;
		
		// Hiding is immediate. Re-enabling brings back only the prompt that the current state
		// uses.
		if(disable){
			hideEmptyPromptText();
			hidePhotoIndexPromptText();	
		}else{
			if(MAINPHOTOVIEW_STATE_PHOTO_FULL == mUiState){
				showPhotoIndexPromptText();
			}else if(MAINPHOTOVIEW_STATE_PHOTO_THUMB == mUiState){
				showPhotoIndexPromptText();
			}else if(MAINPHOTOVIEW_STATE_PHOTO_WALL == mUiState){
				
			}else if(MAINPHOTOVIEW_STATE_PHOTO_SLIDE == mUiState){
				
			}else if(MAINPHOTOVIEW_STATE_PHOTO_COVER == mUiState){
				
			}else if(MAINPHOTOVIEW_STATE_PHOTO_EMPTY == mUiState){
				showEmptyPromptText();
			}
		}
	}
	
	@Override
	protected boolean onTouch(MotionEvent event) {
		Log.i(TAG,"onTouch");
		
		// When empty, every event goes to the gesture recognizer and is consumed, so only the
		// fling-to-hide gesture works.
		if(mUiState == MAINPHOTOVIEW_STATE_PHOTO_EMPTY){
			Log.e(TAG,"MAINPHOTOVIEW_STATE_PHOTO_EMPTY");
			mGestureRecognizer.onTouchEvent(event);
			return true;
		}else{
			// Any touch in the full-photo state restarts the 5 s idle timer before normal
			// dispatch.
			if(MAINPHOTOVIEW_STATE_PHOTO_FULL == mUiState && mStoreSlide){
	        	mHandler.removeMessages(MSG_CHANGE_TO_SLIDEPHOTO);
	        	mHandler.sendEmptyMessageDelayed(MSG_CHANGE_TO_SLIDEPHOTO, SLIDESHOW_TIMEOUT);
	        }
			
			return super.onTouch(event);
		}
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// In the empty state, children never see events; they go straight to onTouch.
		if(mUiState == MAINPHOTOVIEW_STATE_PHOTO_EMPTY){

			return onTouch(ev);

		}else{
			return super.dispatchTouchEvent(ev);
		}
	}
	
	/**
	 * Only onFling does anything, and it applies the same upward-fling rule as the two views'
	 * listeners.
	 */
	private class MyGestureListener implements GestureRecognizer.Listener {
        @Override
        public boolean onSingleTapUp(float x, float y) {
            return false;
        }

        @Override
        public void onUp() {
            
        }

        @Override
        public boolean onScroll(float dx, float dy, float totalX, float totalY) {
            return false;
        }

        @Override
        public boolean onFling(float velocityX, float velocityY) {
        	Log.e(TAG,"onFlingx");
        	if(checkSpecialFling(velocityX, velocityY)){
        		Log.d(TAG, "onFling 3");  	 
	        	if(mListener != null){
	        		Log.d(TAG, "onFling 3");  
	        		
	        		mListener.onHide();
	        		
	        		return true;
	        	}
        	}
        	
        	return false;
        }

        @Override
        public boolean onDoubleTap(float x, float y) {
            return false;
        }

        @Override
        public void onDown(float x, float y) {
            
        }

        @Override
        public boolean onScaleBegin(float focusX, float focusY) {
            return false;
        }

        @Override
        public boolean onScale(float focusX, float focusY, float scale) {
            return false;
        }

        @Override
        public void onScaleEnd() {
           
        }
    }
	
	public int getState() {
		// An unshown instance always reports the empty state.
		if (!mShownInAlbumSet) {
			Log.e(TAG, "no Shown");
			return MAINPHOTOVIEW_STATE_PHOTO_EMPTY;
		}

		return mUiState;
	}
	
	public void setTouchResponce(boolean mTouchResponse){
			if(!mShownInAlbumSet){
				Log.e(TAG, "no Shown");
				return;
	    	}
			
			// Re-enabling re-arms the idle timer only if one was queued when touch was disabled
			// and the view is visible.
			if(mTouchResponse){
				if(mSlideView!= null){
					mSlideView.enableTouch();
				}
				
				if(mPhotoView != null){
					mPhotoView.enableTouch();
				}
				
				if(mFilmStripView != null){
					mFilmStripView.enableTouch();
				}
				
				if(mChangeSlideShowMsgExist && mVisibility == GLView.VISIBLE){
					mHandler.removeMessages(MSG_CHANGE_TO_SLIDEPHOTO);
	        		mHandler.sendEmptyMessageDelayed(MSG_CHANGE_TO_SLIDEPHOTO, SLIDESHOW_TIMEOUT);
				}
				
			}else{
				if(mSlideView != null){
					mSlideView.disableTouch();
				}
				
				if(mPhotoView != null){
					mPhotoView.disableTouch();
				}
				
				if(mFilmStripView != null){
					mFilmStripView.disableTouch();
				}
				
				// Disabling saves whether the idle timer was queued and cancels it, so the
				// slideshow cannot start while touch is off.
				mChangeSlideShowMsgExist=mHandler.hasMessages(MSG_CHANGE_TO_SLIDEPHOTO);
				
				if(mChangeSlideShowMsgExist){
					mHandler.removeMessages(MSG_CHANGE_TO_SLIDEPHOTO);
				}
		    	
			}
	}
	
	private static float getFontSize() {
	    Configuration curConfig = new Configuration();
	    try {
	        // Reads the system configuration to get the user's font scale. If the call fails, the
	        // fontScale of a freshly built Configuration is returned.
	        curConfig.updateFrom(ActivityManagerNative.getDefault().getConfiguration());
	    } catch (RemoteException e) {
	        Log.w(TAG, "Unable to retrieve font size");
	    }
	    
	    Log.w(TAG, "getFontSize(), Font size is " + curConfig.fontScale);
	    return curConfig.fontScale;

	}
	
	private void getMultiAlbums(){
		Log.i(TAG, "-->getMultiAlbum");

		ArrayList<Integer> albums = GallerySettingsActivity.getPreviewAlbumsIDList(mActivity);
		
		// No albums selected means a null path, which initMediaSet turns into the empty state.
		if (albums == null || albums.size() < 1) {
			mMediaSetPath = null;
			ArrayList<Integer> tempalbum = new ArrayList<Integer>();
			int primary = MediaSetUtils.CAMERA_BUCKET_ID;
			tempalbum.add(primary);
			albums = tempalbum;
		} else {
			StringBuilder builder = new StringBuilder();
			// Joins the selected album ids into one combo path. Example: ids 12 and 34 give
			// "/combo/item/{/local/image/12,/local/image/34}".
			builder.append("/combo/item/{");
			builder.append("/local/image/" + String.valueOf(albums.get(0)));
			for (int i = 1; i < albums.size(); ++i) {
				builder.append(",/local/image/" + String.valueOf(albums.get(i)));
			}
			builder.append("}");
			mMediaSetPath = builder.toString();
		}
		
		Log.i(TAG, "getMultiAlbum--> mMediaSetPath: "+mMediaSetPath);
		
	}
	
	public static void refreshMultiAlbums(){
		// Only sets the flag. The reload happens on the next resume, or in initialize().
		settingChanged=true;
	}
	
	private void updateDataWhenSettingChanged(){
		Log.d(TAG, "-->updateDataWhenSettingChanged");
		initMediaSet();
		Log.d(TAG, "updateDataWhenSettingChanged--> mUiState:"+mUiState);
	}
	
	private void initMediaSet(){
		Log.d(TAG, "-->initMediaSet");
		
		getMultiAlbums();
		// A null path sets the empty state synchronously. Otherwise one async load starts, unless
		// one is already running.
		if(mMediaSetPath == null){
	    	Log.e(TAG, "mMediaSetPath == null");
	    	mUiState=MAINPHOTOVIEW_STATE_PHOTO_EMPTY;
	    	
			mPhotoMediaSet = null;
	    }else{
	    	Log.v(TAG, "mMediaSetPath: "+mMediaSetPath);
			if(mMediaSetGetting){
				Log.d(TAG, "mMediaSetGetting is true, wait for finish");
			}else{
				mMediaSetGetting = true;
				initMediaSetAsync(new FutureListener<MediaSet>() {
					@Override
					public void onFutureDone(Future<MediaSet> future) {
						// Runs on a pool thread. It stores the set, then posts. The handler reads
						// mPhotoMediaSet after this assignment.
						mPhotoMediaSet = future.get();
						mHandler.sendEmptyMessage(MSG_INIT_MEDIASET_FINISHED);
						mInitialized = true;
						mMediaSetGetting = false;
					}
				});
				
				Log.d(TAG, "initMediaSet-->");
			}
	    }
		
	}

	private Future<MediaSet> initMediaSetAsync(FutureListener<MediaSet> futureListener) {            
		return mActivity.getThreadPool().submit(new ThreadPool.Job<MediaSet>() {
			@Override
			public MediaSet run(ThreadPool.JobContext jc) {
				jc.setMode(ThreadPool.MODE_NONE);
				Log.d(TAG, "initMediaSetAsync run");
				return mActivity.getDataManager().getMediaSet(mMediaSetPath);
			}
		}, futureListener);
	}
	
	private boolean checkNeedShowEmpty(){
	  // Empty when no albums are selected, when the load gave no set, or when the set has no
	  // items.
	  return mMediaSetPath == null || mPhotoMediaSet == null || (mPhotoMediaSet.getMediaItemCount()<1);
	}
	
	private void releaseDataRelatedMediaSet(){
			// Drops the filmstrip and both adapters so they are rebuilt for the new set. The photo
			// and slideshow views are kept.
			if(mFilmStripView != null){
				mFilmStripView.pause();
				
				removeComponent(mFilmStripView);
				
				mFilmStripView.release();	
				mFilmStripView = null;
			}
			
			if(mSlideModel!=null){
	        	mSlideModel.pause();
	        	mSlideSequentialSource=null;
	        	mSlideModel = null;
	       }
			
			if (mPhotoModel != null) {
	        	mPhotoModel.pause();
	        	mPhotoModel.releaseDataListener();
	            mPhotoModel = null;
	        }
			
	}
	
	public void setListener(Listener listener){
    	mListener=listener;
    }
	
	// An upward fling that is more vertical than horizontal.
	private boolean checkSpecialFling(float x, float y) {
		boolean ret = false;
		// Upward means negative y velocity below -150 with a vertical speed greater than the
		// horizontal one. Example: (100, -400) passes, (0, -100) fails, and (-500, -400) fails.
		if (y < -150 && Math.abs(x) < Math.abs(y)) {
			ret = true;
		}
		return ret;
	}
	
	@Override
	public  int getVisibility(){
    	// Returns the stored value, not the superclass's. For an unshown instance it stays
    	// INVISIBLE.
    	return mVisibility;
    }
}
