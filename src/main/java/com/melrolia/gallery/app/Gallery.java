package com.melrolia.gallery.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/** The launcher activity. While it lives, sContext is it and sHandler posts to its thread. */
public class Gallery extends AbstractGalleryActivity {
    public static Activity sContext;
    public static Handler sHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        sHandler = new Handler(getMainLooper());
        if (getIntent().hasExtra(BurstShootingPage.KEY_SELECTED_TYPE)) {
            getStateManager().startState(BurstShootingPage.class, getIntent().getExtras());
        } else {
            startDefaultPage();
        }
    }

    // The album set page will be the first page; until it exists Gallery opens with none.
    private void startDefaultPage() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sContext == this) {
            sContext = null;
            sHandler = null;
        }
    }
}
