/*
 * Keeps pages in a list used as a stack, with the last element on top. Starting a page pauses the
 * current top if the manager is resumed, then builds the new page with its no-argument
 * constructor, pushes it and resumes it. Finishing pops the top, pauses and destroys it, gives its
 * result to the page below when it was started for a result, and then resumes that page.
 * mIsResumed follows the activity's own resume and pause, and the transitions check it so that a
 * page is only paused after it was resumed.
 */
package com.melrolia.gallery.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * The stack of pages of a gallery activity. Only the top page is resumed while the activity
 * is; it gets the back presses, menus, results and configuration changes. Finishing the last
 * page finishes the activity with that page's result.
 */
public class StateManager {
    private static final String TAG = "StateManager";

    private final AbstractGalleryActivity mActivity;
    private final ArrayList<ActivityState> mStack = new ArrayList<ActivityState>();
    private boolean mIsResumed;

    public StateManager(AbstractGalleryActivity activity) {
        mActivity = activity;
    }

    public void startState(Class<? extends ActivityState> klass, Bundle data) {
        // A request code of -1 marks a page started without a request, so finishing it sends no
        // result to the page below.
        startState(klass, -1, data);
    }

    public void startStateForResult(Class<? extends ActivityState> klass, int requestCode,
            Bundle data) {
        startState(klass, requestCode, data);
    }

    private void startState(Class<? extends ActivityState> klass, int requestCode, Bundle data) {
        Log.v(TAG, "startState " + klass.getSimpleName());
        ActivityState top = getTopState();
        if (top != null && mIsResumed) top.onPause();
        push(klass, requestCode, data);
    }

    private void push(Class<? extends ActivityState> klass, int requestCode, Bundle data) {
        ActivityState state;
        try {
            // Each page class needs an accessible no-argument constructor; any failure here is
            // rethrown as an AssertionError.
            state = klass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        state.initialize(mActivity);
        state.mRequestCode = requestCode;
        // The page is on the stack before onCreate runs, so getTopState already returns it during
        // creation.
        mStack.add(state);
        state.onCreate(data, null);
        if (mIsResumed) resumeState(state);
    }

    /** Replaces oldState, the top page, by a new page of klass; a requested result carries over. */
    public void switchState(ActivityState oldState, Class<? extends ActivityState> klass,
            Bundle data) {
        Log.v(TAG, "switchState " + oldState + " -> " + klass.getSimpleName());
        if (oldState != getTopState()) {
            throw new IllegalArgumentException("not the top page: " + oldState);
        }
        // The old page is popped before it is paused and destroyed. Its request code goes to the
        // new page, so the page below still receives a result when the replacement finishes.
        mStack.remove(mStack.size() - 1);
        if (mIsResumed) oldState.onPause();
        oldState.onDestroy();
        push(klass, oldState.mRequestCode, data);
    }

    public void finishState(ActivityState state) {
        Log.v(TAG, "finishState " + state);
        if (state != getTopState()) {
            throw new IllegalArgumentException("not the top page: " + state);
        }
        mStack.remove(mStack.size() - 1);
        if (mIsResumed) state.onPause();
        state.onDestroy();

        ActivityState top = getTopState();
        if (top == null) {
            // Popping the last page ends the activity, which is given the result that page set.
            mActivity.setResult(state.mResultCode, state.mResultData);
            mActivity.finish();
            return;
        }
        // The result goes back only if the finished page was started with startStateForResult,
        // that is, with a code other than -1.
        if (state.mRequestCode != -1) {
            top.onStateResult(state.mRequestCode, state.mResultCode, state.mResultData);
        }
        // The page below was paused when the finished page started, so it is resumed again here.
        if (mIsResumed) resumeState(top);
    }

    private void resumeState(ActivityState state) {
        state.onResume();
        mActivity.invalidateOptionsMenu();
    }

    public ActivityState getTopState() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    public void resume() {
        if (mIsResumed) return;
        mIsResumed = true;
        ActivityState top = getTopState();
        if (top != null) resumeState(top);
    }

    public void pause() {
        if (!mIsResumed) return;
        mIsResumed = false;
        ActivityState top = getTopState();
        if (top != null) top.onPause();
    }

    public void destroy() {
        while (!mStack.isEmpty()) {
            // Destroys pages from the top down; onPause is not called here.
            mStack.remove(mStack.size() - 1).onDestroy();
        }
    }

    /** Returns false when there is no page to take the back press. */
    public boolean onBackPressed() {
        ActivityState top = getTopState();
        if (top == null) return false;
        top.onBackPressed();
        return true;
    }

    public boolean createOptionsMenu(Menu menu) {
        ActivityState top = getTopState();
        return top != null && top.onCreateActionBar(menu);
    }

    public boolean itemSelected(MenuItem item) {
        ActivityState top = getTopState();
        return top != null && top.onItemSelected(item);
    }

    /** An activity result for a request the top page made. */
    public void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityState top = getTopState();
        if (top != null) top.onStateResult(requestCode, resultCode, data);
    }

    public void onConfigurationChange(Configuration config) {
        ActivityState top = getTopState();
        if (top != null) top.onConfigurationChanged(config);
    }
}
