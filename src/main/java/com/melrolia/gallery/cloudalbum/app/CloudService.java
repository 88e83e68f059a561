/*
 * Background service that keeps a binding to the external cloud agent service and feeds work into
 * CloudManager's handler. When the engine exists, onCreate starts a thread that watches both DCIM
 * sync directories and registers the receiver for connectivity and agent-registration broadcasts.
 * Each start request binds the agent if no interface is held and no bind is pending, then posts an
 * account or backup message. A connection stores the interface in CloudManager, sets up the
 * servers and tells every listener true; a disconnection clears it and tells them false.
 */
package com.melrolia.gallery.cloudalbum.app;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.gallery.R;
import com.melrolia.gallery.app.Gallery;
import com.melrolia.gallery.cloudalbum.AutoBackup;
import com.melrolia.gallery.cloudalbum.CloudAlbumReceiver;
import com.melrolia.gallery.cloudalbum.CloudManager;
import com.melrolia.gallery.util.GalleryUtils;
import com.melrolia.gallery.util.Log;

public class CloudService extends Service {

	private static final String TAG = "CloudGalleryService";

	/**
	 * startCommand compares these actions ignoring case; it never checks the connect action, so an
	 * intent with it only leads to the bind step.
	 */
	public final static String INTENT_ACTION_GETACOUNT = "com.melrolia.gallery.cloudalbum.app.CloudService.getAcount";
	public final static String INTENT_ACTION_REQUEST_BACKUP = "com.melrolia.gallery.cloudalbum.app.CloudService.requestBackUp";

	public final static String INTENT_ACTION_CONNECT_CLOUDENGINE = "com.melrolia.gallery.cloudalbum.app.CloudService.connectCloudengine";
	
    private Intent mintent;

	public class accountLoginInfo {
		public String name;
		public String password;
		public long accountID;
	}

	private final IBinder mBinder = new CloudServiceBinder();
	/**
	 * Set just before binding and cleared in onServiceConnected or when the bind fails. Repeated
	 * start requests therefore do not issue a second bind while one is pending.
	 */
	private volatile boolean isConnectingCloudEngine = false;
	private CloudAlbumReceiver mReceiver = new CloudAlbumReceiver();

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		// The interface must be stored in CloudManager before initCloudValues, which reads it back
		// and returns at once on null.
		@Override
		synchronized public void onServiceConnected(ComponentName name,
				IBinder service) {
			isConnectingCloudEngine = false;
			Log.i(TAG, "CloudEngine Connected");
			CloudManager.getInstance().setIcloudService(
					ICloudService.Stub.asInterface(service));
			// Try to start up the events after the cloud service is connected.
			initCloudValues(CloudService.this);
			CloudManager.getInstance().reLoadServerStatusAndNotify();

			// Listeners are notified from an array taken at this moment, one call each with true.
			Object[] listeners = CloudManager.getInstance()
					.castCallbacksToArray();
			for (int i = 0; i < listeners.length; i++) {
				((CloudManager.CallbackListener) listeners[i]).resConnected(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the interface makes the next startCommand bind again, since its guard
			// requires getIcloudService() to be null.
			CloudManager.getInstance().setIcloudService(null);
			CloudManager.getInstance().resetRegisterStatus();
			Object[] listeners = CloudManager.getInstance()
					.castCallbacksToArray();
			for (int i = 0; i < listeners.length; i++) {
				((CloudManager.CallbackListener) listeners[i]).resConnected(false);
			}
		}

	};

	@Override
	public void onCreate() {
		super.onCreate();
		if(GalleryUtils.checkCloudEngineExist() == true){
			CloudManager.getInstance();
			AutoBackup.getinstance(this);
			// The null checks keep a second run from replacing watchers that are already active.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (mInternalSyncDCIMObserver == null) {
						mInternalSyncDCIMObserver = new SyncDCIMObserver(
								AutoBackup.LOCAL_INTERNAL_DCIM_SYNC_PATH);
						mInternalSyncDCIMObserver.startObserving();
					}
					if (mExternalSyncDCIMObserver == null) {
						mExternalSyncDCIMObserver = new SyncDCIMObserver(
								AutoBackup.LOCAL_EXTERNAL_DCIM_SYNC_PATH);
						mExternalSyncDCIMObserver.startObserving();
					}
					// register cloud agent event.
					IntentFilter filter = new IntentFilter();
					filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
					filter.addAction("com.melrolia.cloudagent.RegisterStatus");
					registerReceiver(mReceiver, filter);
				}
			};
			new Thread(runnable).start();
		}


	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		mintent = intent;
		Log.i(TAG, "CloudService started---" + intent);
		// startCommand accepts a null intent: it still binds if needed and only skips the action
		// handling.
		startCommand(mintent);
	}

	private void startCommand(final Intent intent) {
		if(GalleryUtils.checkCloudEngineExist() == true){
			CloudManager ins = CloudManager.getInstance();
			if (!isConnectingCloudEngine && ins != null
					&& CloudManager.getIcloudService() == null) {
				isConnectingCloudEngine = true;
				bindCloudAgentService(this, mServiceConnection);
			}

			AutoBackup.getinstance(this);

			if (intent != null && intent.getAction() != null) {
				// return user account.
				if (intent.getAction().equalsIgnoreCase(INTENT_ACTION_GETACOUNT)) {
					// Removing pending messages of the same kind first means repeated requests
					// leave at most one queued message with this code.
					ins.mCloudDecodeHandler.removeMessages(CloudManager.RUN_SERVICE_GETACOUNT);
					Message msg = ins.mCloudDecodeHandler.obtainMessage();
					msg.what = CloudManager.RUN_SERVICE_GETACOUNT;
					msg.obj = CloudService.this;
					ins.mCloudDecodeHandler.sendMessage(msg);
				}
				// return the result of upload queue .
				if (intent.getAction().equalsIgnoreCase(
						INTENT_ACTION_REQUEST_BACKUP)) {
					ins.mCloudDecodeHandler.removeMessages(CloudManager.RUN_SERVICE_REQUEST_BACKUP);
					Message msg = ins.mCloudDecodeHandler.obtainMessage();
					msg.what = CloudManager.RUN_SERVICE_REQUEST_BACKUP;
					msg.obj = CloudService.this;
					// With the same removal, a burst of backup requests less than 600 ms apart
					// ends in a single request, 600 ms after the last one.
					ins.mCloudDecodeHandler.sendMessageDelayed(msg, 600);
				}
				
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mInternalSyncDCIMObserver != null) mInternalSyncDCIMObserver.stopObserving();
		if (mExternalSyncDCIMObserver != null) mExternalSyncDCIMObserver.stopObserving();
		// The receiver is only registered when the cloud engine exists.
		try {
			// Registration happens on a worker thread and only when the engine exists, so
			// unregistering may throw IllegalArgumentException, which is caught here.
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "receiver not registered");
		}
		// The service connection is handed to CloudManager.destory, which is the last step of
		// teardown.
		CloudManager.destory(this, mServiceConnection);

	}

	/**
	 * return the binder of this service.
	 * 
	 * @param intent
	 *            the intent from activity.
	 * @return
	 */
	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	/**
	 * Hands in-process clients this service instance directly.
	 */
	public class CloudServiceBinder extends Binder {
		CloudService getService() {
			return CloudService.this;
		}
	}

	/**
	 * bind the service of cloudengine.
	 * 
	 * @param context
	 *            context
	 * @param mServiceConnection
	 *            connection for services
	 */
	private void bindCloudAgentService(Context context,
			ServiceConnection mServiceConnection) {
		Intent tempintent = new Intent();

		tempintent.setAction(ICloudService.class.getName());
		// Service intents must name their package: take it from the agent's service that resolves.
		ResolveInfo agent = context.getPackageManager().resolveService(tempintent, 0);
		if (agent != null) tempintent.setPackage(agent.serviceInfo.packageName);
		// A false result resets the pending flag, so a later start request can retry the bind, and
		// shows the no-engine dialog.
		boolean mServiceConnected = context.bindService(tempintent,
				mServiceConnection, Context.BIND_AUTO_CREATE);

		CloudManager.getInstance().initSharePreference(context);

		if (!mServiceConnected) {
			isConnectingCloudEngine = false;
			alertNoCloudEngine();
		}
	}

	private void alertNoCloudEngine() {
		// The dialog is built on Gallery.sContext; with no such context nothing is shown.
		if (Gallery.sContext != null) {
			AlertDialog alert = new AlertDialog.Builder(Gallery.sContext)
					.setTitle(R.string.cloudengine_dlg_title)
					.setMessage(R.string.cloudengine_dlg_message)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(false).create();
			alert.show();
		}
	}


	/**
	 * For each agent type that checkSupportCloudLogin accepts, selects the matching server,
	 * registers its callback and asks whether an account is logged in. The Mango and Baidu checks
	 * both select the Baidu server.
	 */
	private void initCloudValues(Context context) {
		CloudManager ins = CloudManager.getInstance();
		ICloudService iClouds = CloudManager.getIcloudService();
		if (iClouds == null) {
			return;
		}
		Log.d(TAG, "register callback");
		try {
			if (ins.checkSupportCloudLogin(context, CloudManager.TYPE_CLOUDAGENT_MANGO)) {
				iClouds.setCloudServer(CloudManager.IDENTIFY_APPID_BAIDU,
						CloudManager.CLOUDSERVER_ID_BAIDU);
				ins.regBaiduCallback();
				iClouds.hasLoginAccount(CloudManager.CLOUDSERVER_ID_BAIDU);
			}
			if (ins.checkSupportCloudLogin(context, CloudManager.TYPE_CLOUDAGENT_BAIDU)) {
				iClouds.setCloudServer(CloudManager.IDENTIFY_APPID_BAIDU,
						CloudManager.CLOUDSERVER_ID_BAIDU);
				ins.regBaiduCallback();
				iClouds.hasLoginAccount(CloudManager.CLOUDSERVER_ID_BAIDU);
			}
			if (ins.checkSupportCloudLogin(context, CloudManager.TYPE_CLOUDAGENT_SUGARSYNC)) {
				iClouds.setCloudServer(CloudManager.IDENTIFY_APPID_SUGARSYNC, CloudManager.CLOUDSERVER_ID_SUGARSYNC);
				ins.regSugarSyncCallback();
				iClouds.hasLoginAccount(CloudManager.CLOUDSERVER_ID_SUGARSYNC);
			}
		} catch (RemoteException e) {
			return;
		}
	}

	/*
	 * This is a utility class to observer the dcim sync path
	 */
	class SyncDCIMObserver extends FileObserver {

		Uri uri;

		SyncDCIMObserver(String path) {
			super(path);
		}

		SyncDCIMObserver(String path, int mask) {
			super(path, mask);
		}

		void startObserving() {
			startWatching();
		}

		void stopObserving() {
			stopWatching();
		}

		@Override
		public void onEvent(int event, String path) {
			switch (event) {
			case FileObserver.CREATE:
				Log.i(TAG, "onEvent CREATE: " + path);
				if (!path.endsWith(".tmp")) {
					CloudManager ins = CloudManager.getInstance();
					ins.mCloudDecodeHandler
							.removeMessages(CloudManager.RUN_SERVICE_REQUEST_BACKUP);
					Message msg = ins.mCloudDecodeHandler.obtainMessage();
					msg.what = CloudManager.RUN_SERVICE_REQUEST_BACKUP;
					msg.obj = CloudService.this;
					// Each new file cancels the pending backup message, so several files created
					// less than one second apart lead to one request, one second after the last.
					ins.mCloudDecodeHandler.sendMessageDelayed(msg, 1000);
				}

			}
		}
	}

	/**
	 * Created on the worker thread from onCreate and stopped in onDestroy; each may still be null
	 * at that point, hence its check.
	 */
	private SyncDCIMObserver mInternalSyncDCIMObserver, mExternalSyncDCIMObserver;

}
