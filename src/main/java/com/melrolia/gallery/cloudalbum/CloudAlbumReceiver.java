package com.melrolia.gallery.cloudalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the agent's sign-in broadcast to CloudManager, which reloads the servers' states. */
public class CloudAlbumReceiver extends BroadcastReceiver {
    private static final String ACTION_REGISTER_STATUS = "com.melrolia.cloudagent.RegisterStatus";

    @Override
    public void onReceive(Context context, Intent intent) {
        CloudManager manager = CloudManager.getInstance();
        if (manager != null && ACTION_REGISTER_STATUS.equals(intent.getAction())) {
            manager.mCommonMsgHandler.sendEmptyMessage(CloudManager.MSG_COMMON_CLOUD_BR);
        }
    }
}
