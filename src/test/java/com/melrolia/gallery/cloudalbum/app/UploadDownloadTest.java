/*
 * Runs the gallery's upload and download queues end to end under Robolectric, with CloudAgent set
 * up in app storage and one local album holding one photo. Robolectric only records started
 * services, so waitFor advances the main looper and passes each recorded start to
 * runStartedServices. That method creates each service once, registers its binder for later binds
 * and delivers the start. While mHoldCloudService is set, starts of CloudService are parked in
 * mHeld until bindAgent replays them. The tests then check the provider's upload and download
 * rows, the files that arrive, toasts, notifications, listener callbacks and the manager screen's
 * list.
 */
package com.melrolia.gallery.cloudalbum.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.cloudagent.CloudAgent;
import com.melrolia.cloudagent.service.CloudAgentService;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.gallery.R;
import com.melrolia.gallery.app.Gallery;
import com.melrolia.gallery.app.PhotoPage;
import com.melrolia.gallery.cloudalbum.CloudManager;
import com.melrolia.gallery.cloudalbum.provider.CloudAlbumContract;
import com.melrolia.gallery.cloudalbum.util.CloudUtils;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.settings.GallerySettingsPreference;
import com.melrolia.gallery.stubs.MediaStoreStub;
import com.melrolia.gallery.util.MediaSetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Native graphics let photo() write real JPEG pixels and let openPhotoPage read a real colour back
 * from the drawn view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadDownloadTest {
    /**
     * Cloud folder used as the upload destination and as the prefix of the download source paths.
     */
    private static final String ROOT = "/SugarSync/magicBriefcase";
    private static final Uri UPLOADS = CloudAlbumContract.URI_UPLOAD_BASE;
    private static final Uri DOWNLOADS = CloudAlbumContract.URI_DOWNLOAD_BASE;

    private Application mApp;
    private CloudAgent mAgent;
    private File mTrip;
    private File mBriefcase;
    private ActivityController<Gallery> mGallery;
    /**
     * One controller per service class name, so repeated starts reach the same instance and
     * tearDown destroys each one once.
     */
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Increased before each startCommand, so every start gets a new start id.
     */
    private int mStartId;
    /**
     * When true, runStartedServices parks CloudService starts instead of running them, which keeps
     * the agent unbound.
     */
    private boolean mHoldCloudService;
    /**
     * Parked CloudService start intents, replayed in order by bindAgent.
     */
    private final List<Intent> mHeld = new ArrayList<Intent>();

    /** SugarSync is signed in; Trip is a local album of one photo. */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        MediaStoreStub.install();
        mAgent = CloudAgent.setup(mApp, new File(mApp.getFilesDir(), "cloud"), 10 << 20);
        mAgent.signIn(CloudAgent.SUGARSYNC);
        // Local folder for the account's magicBriefcase; tests compare file lengths here to
        // confirm an upload arrived.
        mBriefcase = mAgent.folder(CloudAgent.SUGARSYNC + "/magicBriefcase");
        mTrip = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        photo(new File(mTrip, "a.jpg"), Color.RED);
        // The import comes after photo() so that a.jpg is already on disk and becomes the album's
        // only item.
        MediaStoreStub.importFolder(mApp, mTrip);
    }

    @After
    public void tearDown() {
        // The activity is taken down before the services it may still be bound to.
        if (mGallery != null) mGallery.pause().stop().destroy();
        for (ServiceController<? extends Service> service : mServices.values()) service.destroy();
    }

    /**
     * Writes a 64x48 JPEG of one colour at quality 90, creating parent folders, and returns the
     * file so callers can use it inline.
     */
    private static File photo(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Starts Gallery; unless bind, CloudService (so the agent's binding) is held back. */
    private void startGallery(boolean bind) throws Exception {
        // Set before the activity is built, so any CloudService start that Gallery records is
        // parked by the next runStartedServices.
        mHoldCloudService = !bind;
        mGallery = Robolectric.buildActivity(Gallery.class).setup();
        if (bind) bindAgent();
    }

    private void bindAgent() throws Exception {
        // Cleared first so the replayed starts, and any later ones, run directly instead of being
        // parked again.
        mHoldCloudService = false;
        for (Intent intent : mHeld) runService(intent);
        // Bound means CloudManager holds the service interface and lists exactly one login server.
        waitFor("agent bound", () -> CloudManager.getIcloudService() != null
                && CloudManager.getInstance().getLoginServer().size() == 1);
    }

    // Android runs the services the app starts, and binding reaches the running one; here the
    // test does.
    private void runStartedServices() throws Exception {
        Intent intent;
        // Drains every recorded start; intents without a component or aimed at another package are
        // dropped.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            ComponentName name = intent.getComponent();
            if (name == null || !name.getPackageName().equals(mApp.getPackageName())) continue;
            if (mHoldCloudService && name.getClassName().equals(CloudService.class.getName())) {
                mHeld.add(intent);
            } else {
                runService(intent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) throws Exception {
        ComponentName name = intent.getComponent();
        // Looked up by class name, so only the first start of a service creates it and registers
        // its binder.
        ServiceController<? extends Service> service = mServices.get(name.getClassName());
        if (service == null) {
            service = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
            mServices.put(name.getClassName(), service);
            // Registers the binder from onBind so a later bindService for this component is
            // answered with it.
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(name), name, service.get().onBind(intent));
        }
        // Every start, the first included, delivers onStartCommand with the intent.
        service.withIntent(intent).startCommand(0, ++mStartId);
    }

    private void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The condition is checked before each round, so a true condition returns at once.
        // Otherwise up to 1000 rounds each advance 10 ms of looper time, run pending starts and
        // sleep 10 ms of real time so background threads can progress.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runStartedServices();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** "status/progress" of each queued row (not the two group headers), by id. */
    private List<String> rows(Uri uri) {
        List<String> rows = new ArrayList<String>();
        // The selection leaves out the group header rows, and ordering by _id keeps queue order.
        try (Cursor c = mApp.getContentResolver().query(uri, null, "_is_group = 0", null, "_id")) {
            while (c.moveToNext()) rows.add(c.getInt(8) + "/" + c.getInt(7)); // status/progress
        }
        return rows;
    }

    /** Opens PhotoPage on the album's first photo, a plain colour, and waits until it shows. */
    private void openPhotoPage(String setPath, int color) throws Exception {
        MediaSet set = mGallery.get().getDataManager().getMediaSet(setPath);
        // The set is reloaded on every round because its items may not be loaded yet when the
        // activity starts.
        waitFor("album loaded", () -> {
            set.reload();
            return set.getMediaItemCount() > 0;
        });
        Bundle data = new Bundle();
        data.putString(PhotoPage.KEY_MEDIA_SET_PATH, setPath);
        // Path of the album's first item, which PhotoPage opens.
        data.putString(PhotoPage.KEY_MEDIA_ITEM_PATH, set.getMediaItem(0, 1).get(0).getPath().toString());
        mGallery.get().getStateManager().startState(PhotoPage.class, data);
        View root = mGallery.get().findViewById(R.id.gl_root_view);
        waitFor("photo shown", () -> {
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // Compares only the centre pixel, with a tolerance of 60 summed over the channels
            // because JPEG shifts colours slightly; for red (255,0,0) a centre of (230,10,5)
            // differs by 25+10+5=40 and passes.
            int center = shot.getPixel(root.getWidth() / 2, root.getHeight() / 2);
            return Math.abs(Color.red(center) - Color.red(color)) + Math.abs(Color.green(center) - Color.green(color))
                    + Math.abs(Color.blue(center) - Color.blue(color)) < 60;
        });
    }

    @Test
    public void photoPageQueuesLocalPhotoOnceAndItReachesTheCloud() throws Exception {
        // One toast and one "2/0" row after two clicks show that the second click added nothing.
        startGallery(true);
        openPhotoPage("/local/image/" + MediaSetUtils.getBucketId(mTrip.getPath()), Color.RED);
        shadowOf(mGallery.get()).clickMenuItem(R.id.action_upload);
        shadowOf(mGallery.get()).clickMenuItem(R.id.action_upload);
        // The second is refused: the photo is already listed.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(mApp.getString(R.string.add_to_upload_list), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("2/0"), rows(UPLOADS));
        // The manage item only starts the manager activity; the test checks the recorded start and
        // does not run it.
        shadowOf(mGallery.get()).clickMenuItem(R.id.action_ul_dl_manage);
        assertEquals(UploadDownloadManagerActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        File sent = new File(mBriefcase, "a.jpg");
        // The row reaches "3/100", and the file in the briefcase has the local file's length.
        waitFor("uploaded and done", () -> rows(UPLOADS).equals(Arrays.asList("3/100")));
        assertEquals(new File(mTrip, "a.jpg").length(), sent.length());
    }

    @Test
    public void photoPageQueuesCloudPhotoAndItLandsInTheDownloadFolder() throws Exception {
        // The photo is written straight into the briefcase, and listing ROOT happens before the
        // gallery starts.
        File cloud = photo(new File(mBriefcase, "Pets/c.jpg"), Color.GREEN);
        File folder = new File(Environment.getExternalStorageDirectory(), "Saved");
        // A separate download folder lets the test find the result at Saved/c.jpg.
        GallerySettingsPreference.getInstance(mApp).setDownloadPath(folder.getPath());
        mAgent.list(CloudAgent.SUGARSYNC, ROOT);
        startGallery(true);
        openPhotoPage("/cloud/XX0SugarSyncXX0magicBriefcaseXX0Pets", Color.GREEN);
        shadowOf(mGallery.get()).clickMenuItem(R.id.action_download);
        assertEquals(mApp.getString(R.string.add_to_download_list), ShadowToast.getTextOfLatestToast());

        waitFor("downloaded and done", () -> rows(DOWNLOADS).equals(Arrays.asList("3/100")));
        assertEquals(cloud.length(), new File(folder, "c.jpg").length());
    }

    @Test
    public void transfersQueuedBeforeTheAgentIsBoundStartOnceItIs() throws Exception {
        File cloud = photo(new File(mBriefcase, "c.jpg"), Color.GREEN);
        // No download path is set here, so the file is expected in the default folder.
        File folder = new File(GallerySettingsPreference.getInstance(mApp).getDownloadPath());
        // CloudService is held back, so both items are queued while the agent is not bound.
        startGallery(false);
        assertTrue(CloudUtils.uploadImage(mApp, new File(mTrip, "a.jpg").getPath(), ROOT, true));
        assertTrue(CloudUtils.downloadImage(mApp, ROOT + "/c.jpg", null, true));
        mApp.startService(new Intent(mApp, UploadService.class));
        mApp.startService(new Intent(mApp, DownloadService.class));
        NotificationManager notifications =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each row is "0/0" (taken but not moving) and two notifications are posted while the
        // agent is still unbound.
        waitFor("both taken and told", () -> rows(UPLOADS).equals(Arrays.asList("0/0"))
                && rows(DOWNLOADS).equals(Arrays.asList("0/0"))
                && shadowOf(notifications).size() == 2);

        // Replaying the held CloudService start binds the agent, and both waiting transfers then
        // finish without a new request.
        bindAgent();
        waitFor("both done", () -> rows(UPLOADS).equals(Arrays.asList("3/100"))
                && rows(DOWNLOADS).equals(Arrays.asList("3/100")));
        assertEquals(new File(mTrip, "a.jpg").length(), new File(mBriefcase, "a.jpg").length());
        assertEquals(cloud.length(), new File(folder, "c.jpg").length());
    }

    /** Each shown row as "name: state", the state being "working" (its bar) or its text. */
    private List<String> shownRows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // An invisible list yields no rows, so waits on a non-empty expectation keep going until
        // the list shows.
        if (list.getVisibility() != View.VISIBLE) return rows;
        // Reads only the rows laid out as children, which here covers all queued rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
            TextView status = (TextView) row.findViewById(R.id.status);
            rows.add(name + ": " + (row.findViewById(R.id.progress).getVisibility() == View.VISIBLE
                    ? "working" : status.getText()));
        }
        return rows;
    }

    @Test
    public void managerListsUploadsAndItsMenuAndDeleteChangeThem() throws Exception {
        // Until the agent is bound, the first row stays taken and the others wait.
        photo(new File(mTrip, "b.jpg"), Color.GREEN);
        // Three photos are queued in one call so the provider gets three rows in order a, b, c.
        photo(new File(mTrip, "c.jpg"), Color.BLUE);
        startGallery(false);
        ArrayList<String> paths = new ArrayList<String>();
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) paths.add(new File(mTrip, name).getPath());
        assertTrue(CloudUtils.uploadImages(mApp, paths, ROOT, true));
        mApp.startService(new Intent(mApp, UploadService.class));
        // The first row is taken ("0/0") and the other two wait ("2/0").
        waitFor("first one taken", () -> rows(UPLOADS).equals(Arrays.asList("0/0", "2/0", "2/0")));

        ActivityController<UploadDownloadManagerActivity> manager =
                Robolectric.buildActivity(UploadDownloadManagerActivity.class).setup();
        UploadDownloadManagerActivity activity = manager.get();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        String waiting = mApp.getString(R.string.wait_for_upload);
        String stopped = mApp.getString(R.string.stop_transform_data);
        List<String> listed = Arrays.asList("a.jpg: working", "b.jpg: " + waiting, "c.jpg: " + waiting);
        // "working" for a.jpg comes from its visible progress bar; waiting rows show the
        // wait_for_upload text.
        waitFor("rows listed", () -> shownRows(list).equals(listed));

        // Stop all turns every row, the taken one included, into "1/0" in the provider and the
        // stop text on screen.
        shadowOf(activity).clickMenuItem(R.id.stop_upload_all);
        waitFor("all stopped", () -> shownRows(list).equals(Arrays.asList("a.jpg: " + stopped,
                "b.jpg: " + stopped, "c.jpg: " + stopped)));
        assertEquals(Arrays.asList("1/0", "1/0", "1/0"), rows(UPLOADS));

        shadowOf(activity).clickMenuItem(R.id.start_upload_all);
        // Start all brings back the same list as before stopping, with a.jpg working again.
        waitFor("started again", () -> shownRows(list).equals(listed));

        // The delete button on the third row asks for confirmation in a dialog titled with the
        // file name; the positive button removes c.jpg.
        list.getChildAt(2).findViewById(R.id.delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.stop_upload_to_dlg, "c.jpg"), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("c.jpg deleted", () -> shownRows(list).equals(listed.subList(0, 2)));

        // Cancel all empties the queue: the list is made INVISIBLE, the empty view shows
        // nothing_need_to_upload and the provider has no rows left.
        shadowOf(activity).clickMenuItem(R.id.cancel_upload_all);
        TextView empty = (TextView) activity.findViewById(R.id.empty_view);
        waitFor("all cancelled", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(mApp.getString(R.string.nothing_need_to_upload), empty.getText().toString());
        assertTrue(rows(UPLOADS).isEmpty());
        // Destroyed here because tearDown only takes down the gallery and the services.
        manager.pause().stop().destroy();
    }

    @Test
    public void uploadsGoOnAfterAFailedRequestAndTheAgentsLossIsTold() throws Exception {
        startGallery(true);
        // The agent's first upload request fails, as a call to an agent that has died does.
        ICloudService agent = CloudManager.getIcloudService();
        AtomicBoolean failed = new AtomicBoolean();
        // The proxy throws DeadObjectException once, on the first reqUploadFileToCloud, since
        // compareAndSet succeeds only once. Other calls go to the real interface, and
        // InvocationTargetException is unwrapped so callers see the original exception.
        CloudManager.getInstance().setIcloudService((ICloudService) Proxy.newProxyInstance(
                ICloudService.class.getClassLoader(), new Class<?>[] {ICloudService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reqUploadFileToCloud") && failed.compareAndSet(false, true)) {
                        throw new DeadObjectException();
                    }
                    try {
                        return method.invoke(agent, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        assertTrue(CloudUtils.uploadImage(mApp, new File(mTrip, "a.jpg").getPath(), ROOT, true));
        mApp.startService(new Intent(mApp, UploadService.class));
        // Waits until the failing request has actually been made.
        waitFor("request failed", failed::get);
        // A photo queued later sets the queue going again.
        assertTrue(CloudUtils.uploadImage(mApp, photo(new File(mTrip, "b.jpg"), Color.GREEN).getPath(), ROOT, true));
        // Both rows reach "3/100", so a.jpg, whose request failed, is uploaded once b.jpg is
        // queued.
        waitFor("both uploaded", () -> rows(UPLOADS).equals(Arrays.asList("3/100", "3/100")));

        // The agent goes away: the listeners are told it is not connected.
        List<Boolean> told = new ArrayList<Boolean>();
        // Registered after the uploads finish, so it records only the disconnect below.
        CloudManager.getInstance().registCallbackListener(new CloudManager.CallbackListener() {
            @Override
            public void resConnected(boolean isConnected) {
                told.add(isConnected);
            }
        });
        // The test calls onServiceDisconnected itself on each connection declared inside
        // CloudService, naming the agent's service component.
        for (ServiceConnection connection : shadowOf(mApp).getBoundServiceConnections()) {
            if (connection.getClass().getEnclosingClass() == CloudService.class) {
                connection.onServiceDisconnected(new ComponentName(CloudAgent.PACKAGE, CloudAgentService.class.getName()));
            }
        }
        // Exactly one callback, reporting not connected.
        assertEquals(Arrays.asList(false), told);
    }
}
