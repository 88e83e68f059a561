/*
 * Relays hardware media-button broadcasts as an in-app broadcast whose action is ACTION, copying
 * the original KeyEvent extra so receivers listening for that action can read the pressed key.
 * Broadcasts with any other action are ignored.
 */
package com.melrolia.gallery.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

public class VideoMediaButtonBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION = "video media button";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("amin", "VideoMediaButtonBroadcastReceiver");
        String action = intent.getAction();
        Log.d("amin", "action = " + action);
        if (action .equals(Intent.ACTION_MEDIA_BUTTON)) {
            Intent intent2 = new Intent();
            intent2.setAction(ACTION);
            intent2.putExtra(Intent.EXTRA_KEY_EVENT,
            (Parcelable)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
            context.sendBroadcast(intent2);
        }
    }
}
