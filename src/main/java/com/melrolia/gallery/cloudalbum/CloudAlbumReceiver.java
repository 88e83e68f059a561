package com.melrolia.gallery.cloudalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the agent's sign-in broadcast to CloudManager, which reloads the servers' states. */
public class CloudAlbumReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CloudManager manager = CloudManager.getInstance();
        if (manager != null) {
            manager.mCommonMsgHandler.sendEmptyMessage(CloudManager.MSG_COMMON_CLOUD_BR);
        }
    }
}
