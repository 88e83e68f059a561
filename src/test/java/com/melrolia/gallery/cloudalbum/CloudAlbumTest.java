/*
 * Robolectric tests of the cloud album features, run against a CloudAgent whose accounts live in
 * folders under the app's files directory. setUp resets the AutoBackup singleton, creates the
 * camera folder, sets up the agent with a LIMIT quota, and writes two photos for the Trip album in
 * the BAIDU folder and one in the SUGARSYNC folder. It then starts Gallery and waits for the cloud
 * service to bind. Most tests sign in from GallerySettingsActivity and return to Gallery's first
 * page, whose album list then shows the cloud albums with counts. They go on to check quota
 * labels, the photo page with details and delete, auto-backup of new camera photos, Wi-Fi-only
 * backup and a fast thumbnail answer. waitFor advances the main looper, runs started services and
 * sleeps in real time, because work spans several threads.
 */
package com.melrolia.gallery.cloudalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.cloudagent.CloudAgent;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.gallery.R;
import com.melrolia.gallery.app.Gallery;
import com.melrolia.gallery.app.GalleryApp;
import com.melrolia.gallery.app.PhotoPage;
import com.melrolia.gallery.cloudalbum.data.FileInfo;
import com.melrolia.gallery.data.MediaDetails;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.data.Path;
import com.melrolia.gallery.settings.GallerySettingsActivity;
import com.melrolia.gallery.settings.GallerySettingsPreference;
import com.melrolia.gallery.stubs.GalleryStart;
import com.melrolia.gallery.stubs.MediaStoreStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudAlbumTest {
    /**
     * 10 << 20 = 10485760 bytes of quota per account, given both to the agent and to getLabel.
     */
    private static final long LIMIT = 10 << 20;
    /**
     * Media set path of the Trip album as getMediaSet takes it; the path of the Pets album has the
     * same form.
     */
    private static final String TRIP = "/cloud/XX0BaiduXX0appsXX0Contacts_AppXX0Trip";

    private Application mApp;
    private CloudAgent mAgent;
    private File mTrip;
    private ActivityController<Gallery> mGallery;

    /** The agent holds Trip (a red and a blue photo) on Baidu and Pets (one) on SugarSync. */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // A new process has no AutoBackup yet; one left by an earlier test keeps that test's context.
        Field backup = AutoBackup.class.getDeclaredField("instance");
        backup.setAccessible(true);
        backup.set(null, null);
        MediaStoreStub.install();
        // The folder named by LOCAL_INTERNAL_DCIM_SYNC_PATH is where the camera photos of the
        // backup tests are written.
        new File(AutoBackup.LOCAL_INTERNAL_DCIM_SYNC_PATH).mkdirs();
        mAgent = CloudAgent.setup(mApp, new File(mApp.getFilesDir(), "cloud"), LIMIT);
        mTrip = new File(mAgent.folder(CloudAgent.BAIDU), "apps/Contacts_App/Trip");
        // The red photo is 1600x1200, wider than a thumbnail, so the thumbnail check compares
        // against a real downscale.
        photo(new File(mTrip, "a.jpg"), Color.RED, 1600, 1200);
        photo(new File(mTrip, "b.jpg"), Color.BLUE, 64, 48);
        photo(new File(mAgent.folder(CloudAgent.SUGARSYNC), "magicBriefcase/Pets/c.jpg"), Color.GREEN, 64, 48);
        mGallery = Robolectric.buildActivity(Gallery.class).setup();
        // Tests may not start until the cloud service is bound.
        waitFor("agent bound", () -> CloudManager.getIcloudService() != null);
    }

    @After
    public void tearDown() {
        // Ends the activity and stops the services the app started.
        mGallery.pause().stop().destroy();
        GalleryStart.stopServices();
    }

    private static void photo(File file, int color, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The clock goes on with real time, so that delayed messages come due on every thread;
        // the services the app starts run as on a phone.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            GalleryStart.runStartedServices();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private ActivityController<GallerySettingsActivity> signInFromSettings() throws Exception {
        ActivityController<GallerySettingsActivity> settings =
                Robolectric.buildActivity(GallerySettingsActivity.class).setup();
        // The login button is visible before sign-in and gone after it.
        View login = settings.get().findViewById(R.id.action_cloud_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        // Signed in means both accounts appear among the login servers.
        waitFor("signed in", () -> login.getVisibility() == View.GONE
                && CloudManager.getInstance().getLoginServer().size() == 2);
        return settings;
    }

    private ListView albumList() {
        // Returns the first ListView child of gallery_root, or null if there is none.
        ViewGroup root = (ViewGroup) mGallery.get().findViewById(R.id.gallery_root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ListView) return (ListView) root.getChildAt(i);
        }
        return null;
    }

    private List<String> albumLabels() {
        List<String> labels = new ArrayList<String>();
        // Each list item is a label string such as "Trip (2)".
        for (int i = 0; i < albumList().getCount(); i++) labels.add((String) albumList().getItemAtPosition(i));
        return labels;
    }

    // Back from the settings, the first page lists the cloud albums.
    private void backToFirstPage(ActivityController<GallerySettingsActivity> settings) throws Exception {
        // Closing settings and pausing and resuming Gallery makes the first page reload its
        // albums.
        settings.pause().stop().destroy();
        mGallery.pause().resume();
        waitFor("cloud albums listed", () -> albumLabels().contains("Trip (2)")
                && albumLabels().contains("Pets (1)"));
    }

    private int centerPixel() {
        View root = mGallery.get().findViewById(R.id.gl_root_view);
        // Draws the whole root view into a bitmap and samples its center pixel.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        return shot.getPixel(root.getWidth() / 2, root.getHeight() / 2);
    }

    private static boolean near(int a, int b) {
        // Each channel must be within 39 of the other, which allows for JPEG colour loss.
        return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    @Test
    public void signInListsCloudAlbumsAndQuota() throws Exception {
        // A picker is a second Gallery: sign-in still works once it has ended.
        Robolectric.buildActivity(Gallery.class, new Intent(mApp, Gallery.class)
                .putExtra("get-download-folder", true)).setup().pause().stop().destroy();
        ActivityController<GallerySettingsActivity> settings = signInFromSettings();
        ListView rows = (ListView) settings.get().findViewById(R.id.lv_srv_space);
        // Expected use per account is the sum of its file sizes; each quota label is
        // getLabel(used, LIMIT).
        long baidu = new File(mTrip, "a.jpg").length() + new File(mTrip, "b.jpg").length();
        long sugarsync = new File(mAgent.folder(CloudAgent.SUGARSYNC), "magicBriefcase/Pets/c.jpg").length();
        List<String> want = Arrays.asList(GallerySettingsActivity.getLabel(baidu, LIMIT),
                GallerySettingsActivity.getLabel(sugarsync, LIMIT));
        // Builds every row view from the adapter and compares the labels in order with the
        // expected list.
        waitFor("quota rows", () -> {
            List<String> labels = new ArrayList<String>();
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                View row = rows.getAdapter().getView(i, null, rows);
                labels.add(((TextView) row.findViewById(R.id.srv1_label)).getText().toString());
            }
            return labels.equals(want);
        });
        backToFirstPage(settings);
        // A SugarSync photo is read from SugarSync's rows.
        MediaSet pets = mGallery.get().getDataManager().getMediaSet(
                "/cloud/XX0SugarSyncXX0magicBriefcaseXX0Pets");
        // A cloud item's file path starts with the server name, not with a local folder.
        assertEquals("/SugarSync/magicBriefcase/Pets/c.jpg", pets.getMediaItem(0, 1).get(0).getFilePath());
    }

    @Test
    public void photoPageShowsCloudPhotoWithDetailsAndDeletesIt() throws Exception {
        backToFirstPage(signInFromSettings());
        int position = albumLabels().indexOf("Trip (2)");
        // Clicking the Trip album opens PhotoPage, whose first photo is the red a.jpg.
        albumList().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mGallery.get().getStateManager().getTopState() instanceof PhotoPage);

        MediaSet album = mGallery.get().getDataManager().getMediaSet(TRIP);
        CloudImage photo = (CloudImage) album.getMediaItem(0, 1).get(0);
        waitFor("red photo shown", () -> near(centerPixel(), Color.RED));
        assertEquals("a.jpg", mGallery.get().getActionBar().getTitle().toString());
        // Both local copies must exist before their sizes are checked: the thumbnail is THUMB_W
        // wide, and the full copy has the source's byte count.
        waitFor("thumbnail and full photo fetched", () -> photo.mFileInfo.mLocalThumbPath != null
                && photo.mFileInfo.mLocalFullImgPath != null);
        BitmapFactory.Options thumb = new BitmapFactory.Options();
        thumb.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.mFileInfo.mLocalThumbPath, thumb);
        assertEquals(CloudImage.THUMB_W, thumb.outWidth);
        assertEquals(new File(mTrip, "a.jpg").length(), new File(photo.mFileInfo.mLocalFullImgPath).length());

        shadowOf(mGallery.get()).clickMenuItem(R.id.action_details);
        MediaDetails details = photo.getDetails();
        assertEquals("a.jpg", details.getDetail(MediaDetails.INDEX_TITLE));
        assertEquals(new File(mTrip, "a.jpg").length(), details.getDetail(MediaDetails.INDEX_SIZE));
        // The details panel covers the center, so the pixel stops being red; a tap at (10, 10)
        // closes it.
        waitFor("details panel shown", () -> !near(centerPixel(), Color.RED));
        View glRoot = mGallery.get().findViewById(R.id.gl_root_view);
        long t = SystemClock.uptimeMillis();
        glRoot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        glRoot.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor("details panel closed", () -> near(centerPixel(), Color.RED));

        // Delete removes the source file, the album count drops to 1, and the blue photo is shown.
        shadowOf(mGallery.get()).clickMenuItem(R.id.action_delete);
        waitFor("blue photo shown after delete", () -> near(centerPixel(), Color.BLUE));
        assertFalse(new File(mTrip, "a.jpg").exists());
        assertEquals(1, album.getMediaItemCount());
    }

    @Test
    public void newCameraPhotoIsBackedUpOnceToAutoSyncServer() throws Exception {
        File camera = new File(AutoBackup.LOCAL_INTERNAL_DCIM_SYNC_PATH);
        File cloudDcim = new File(mAgent.folder(CloudAgent.SUGARSYNC), "magicBriefcase/DCIM");
        // old.jpg already has a copy in the cloud DCIM folder stamped 1000000 ms; it must keep
        // that stamp, showing it is not uploaded again.
        photo(new File(camera, "old.jpg"), Color.GRAY, 64, 48);
        MediaStoreStub.importFile(mApp, new File(camera, "old.jpg"));
        cloudDcim.mkdirs();
        File oldCopy = new File(cloudDcim, "old.jpg");
        photo(oldCopy, Color.GRAY, 64, 48);
        oldCopy.setLastModified(1000000L);
        backToFirstPage(signInFromSettings());
        // A signed-in account is backed up with nothing set: only Baidu is turned off.
        GallerySettingsPreference.getInstance(mApp).setAutoSync(
                CloudStoreInfo.cloudServers[0].getAccount(), false);

        // The camera writes a photo and has it scanned.
        File shot = new File(camera, "new.jpg");
        photo(shot, Color.YELLOW, 64, 48);
        // The scan broadcast is how the app learns of the new camera photo.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(shot)));
        NotificationManager notifications =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Backed up means a copy with the same byte count exists and exactly one notification was
        // posted.
        waitFor("backed up and told", () -> new File(cloudDcim, "new.jpg").length() == shot.length()
                && shadowOf(notifications).size() == 1);
        assertEquals(mApp.getString(R.string.notification_backup_content, "/new.jpg", "SugarSync"),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        // 300 ms lets any late upload happen before the checks that the old copy is untouched and
        // that the turned-off server got nothing.
        Thread.sleep(300);
        assertEquals(1000000L, oldCopy.lastModified());
        assertFalse(new File(mAgent.folder(CloudAgent.BAIDU), "apps/Contacts_App/DCIM/new.jpg").exists());
    }

    // The camera writes a new photo (each test its own name: the camera folder outlives a test)
    // and has it scanned; gives its copies in the Baidu and SugarSync DCIM folders.
    private File[] shoot(String name) throws Exception {
        File shot = new File(AutoBackup.LOCAL_INTERNAL_DCIM_SYNC_PATH, name);
        photo(shot, Color.YELLOW, 64, 48);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(shot)));
        // Index 0 is the BAIDU copy and index 1 the SUGARSYNC copy.
        return new File[] {new File(mAgent.folder(CloudAgent.BAIDU), "apps/Contacts_App/DCIM/" + name),
                new File(mAgent.folder(CloudAgent.SUGARSYNC), "magicBriefcase/DCIM/" + name)};
    }

    @Test
    public void wifiOnlyBackupWaitsForWifi() throws Exception {
        backToFirstPage(signInFromSettings());
        GallerySettingsPreference.getInstance(mApp).setOnlyWifiAutoSync(true);
        // Robolectric's active network is mobile data.
        File[] copies = shoot("mobile.jpg");
        // Four seconds of real time on mobile data must leave no copy on either server.
        long end = System.currentTimeMillis() + 4000;
        waitFor("time passed", () -> System.currentTimeMillis() > end);
        assertFalse(copies[0].exists() || copies[1].exists());
        ConnectivityManager network = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        File[] next = shoot("wifi.jpg");
        // Once Wi-Fi is connected, both the waiting photo and the new one must reach the same
        // server.
        waitFor("backed up on Wi-Fi", () -> copies[0].exists() && next[0].exists()
                || copies[1].exists() && next[1].exists());
    }

    @Test
    public void thumbnailAnsweredBeforeTheRequestReturnsIsUsed() throws Exception {
        signInFromSettings().pause().stop().destroy();
        CloudManager cm = CloudManager.getInstance();
        // The real service, kept so the proxy can forward to it and so it can be restored.
        ICloudService agent = cm.icloudService;
        // The agent answers so fast that the answer is in before reqThumbnail returns.
        cm.icloudService = (ICloudService) Proxy.newProxyInstance(ICloudService.class.getClassLoader(),
                new Class<?>[] {ICloudService.class}, (proxy, method, args) -> {
                    // Forwards the call, then holds the return for up to 300 × 10 ms while any
                    // registered callback belongs to CloudImage, so the answer is handled before
                    // the request returns.
                    Object result = method.invoke(agent, args);
                    for (int i = 0; i < 300 && Arrays.stream(cm.castCallbacksToArray())
                            .anyMatch(l -> l.getClass().getEnclosingClass() == CloudImage.class); i++) {
                        Thread.sleep(10);
                    }
                    return result;
                });
        try {
            FileInfo info = new FileInfo();
            info.mPath = "/Baidu/apps/Contacts_App/Trip/b.jpg";
            // A new item with id 99 whose info gives only the server path of b.jpg.
            CloudImage photo = new CloudImage(Path.fromString(TRIP + "/99"), (GalleryApp) mApp, info);
            for (int type : new int[] {2, 1}) {
                // The local thumbnail paths are cleared before each type so that every request
                // fetches anew and must fill mLocalThumbPath again.
                info.mLocalThumbPath = info.mLocalMicroThumbPath = null;
                assertNotNull("type " + type, photo.requestImage(type).run(null));
                assertNotNull(info.mLocalThumbPath);
            }
        } finally {
            // Restored in finally so tearDown and later calls use the real service even when an
            // assert fails.
            cm.icloudService = agent;
        }
    }

    @Test
    public void newCameraPhotoIsBackedUpToEachAutoSyncServer() throws Exception {
        backToFirstPage(signInFromSettings());
        File[] copies = shoot("both.jpg");
        // With only the default settings, a new camera photo reaches both servers' DCIM folders.
        waitFor("backed up to both", () -> copies[0].exists() && copies[1].exists());
    }
}
