package com.melrolia.gallery.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.melrolia.gallery.cloudalbum.CloudManager;

import java.util.ArrayList;

/**
 * The launcher activity, also started as a picker over a living one. While any lives, sContext
 * is the newest living one and sHandler posts to its thread.
 */
public class Gallery extends AbstractGalleryActivity {
    public static Activity sContext;
    public static Handler sHandler;
    private static final ArrayList<Gallery> sLiving = new ArrayList<Gallery>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sLiving.add(this);
        sContext = this;
        sHandler = new Handler(getMainLooper());
        // The cloud manager's handler runs on the thread that makes it, which must be this one;
        // CloudService then binds the cloud agent.
        if (CloudManager.getInstance() != null) CloudManager.getCloudServiceAndRequest();
        Bundle data = getIntent().getExtras();
        if (getIntent().hasExtra(BurstShootingPage.KEY_SELECTED_TYPE)) {
            getStateManager().startState(BurstShootingPage.class, data);
        } else {
            getStateManager().startState(AlbumSetPage.class, data == null ? new Bundle() : data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sLiving.remove(this);
        if (sContext == this) {
            sContext = sLiving.isEmpty() ? null : sLiving.get(sLiving.size() - 1);
            if (sContext == null) sHandler = null;
        }
    }
}
