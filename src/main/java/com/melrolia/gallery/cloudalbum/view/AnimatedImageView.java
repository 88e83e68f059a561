/*
 * A single shared image view that shows one drawable and spins it with a rotate animation that
 * repeats without end. getInstance builds the view once and hands the same one back on every later
 * call. startAnim and finishAnim set and clear the running flag. pauseAnimation hides the view
 * without touching that flag, so retoreAnimation shows it again and resumes the spin only if
 * finishAnim was not called in between.
 */
package com.melrolia.gallery.cloudalbum.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.melrolia.gallery.R;

public class AnimatedImageView extends ImageView {
	private Context mContext;
	private Animation mRotate;
	/**
	 * Static holder for the single view, which keeps the context of the first getInstance call.
	 */
	private static AnimatedImageView mInstance;

	/**
	 * Left set by pauseAnimation, so retoreAnimation can tell whether the spin should come back.
	 */
	private volatile boolean running = false;

	private AnimatedImageView(Context context) {
		super(context);
		initialize(context);
		setFocusable(true);
	}

	public  void initialize(Context context) {
		this.mContext = context;
		setImageResource(R.drawable.ic_gallery_renovate);
		mRotate = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
		// With an infinite repeat count, the rotation runs until finishAnim or pauseAnimation
		// drops it.
		mRotate.setRepeatCount(Animation.INFINITE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void startAnim() {
		running = true;
		startAnimation(mRotate);
		Log.i("AnimatedImageView","startAnim");
	}

	public void finishAnim() {
		running = false;
		setAnimation(null);
		clearAnimation();
		Log.i("AnimatedImageView","finishAnim");
	}
	
	public void  pauseAnimation(){
		Log.i("AnimatedImageView","pauseAnimation");
		setAnimation(null);
		this.setVisibility(View.INVISIBLE);
		destroyDrawingCache();
	}
	
	public void  retoreAnimation(){
		this.setVisibility(View.VISIBLE);
		if(running){
			Log.i("AnimatedImageView","retoreAnimation");
			startAnimation(mRotate);
		}
	}
	
	public static AnimatedImageView getInstance(Context context) {
		// The context is used only on the first call; later calls get the existing view whatever
		// context they pass.
		if (mInstance == null) {
			mInstance = new AnimatedImageView(context);
		}		 
		return mInstance;
	}
}
