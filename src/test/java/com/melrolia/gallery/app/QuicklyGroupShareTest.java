package com.melrolia.gallery.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.gallery.R;
import com.melrolia.gallery.filtershow.provider.SharedImageProvider;
import com.melrolia.gallery.stubs.ContactsStandIn;
import com.melrolia.gallery.stubs.MediaStoreStub;
import com.melrolia.gallery.util.DBHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuicklyGroupShareTest {
    // A path relative to the working directory, as SharedImageProvider paths are (from "/" on a
    // phone).
    @Rule public TemporaryFolder mTmp =
            TemporaryFolder.builder().parentFolder(new File("target")).build();

    private Application mApp;
    private ContentResolver mResolver;
    private File mPhoto;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        ContactsStandIn.install();
        // Created inside the temporary folder, so its getPath() is relative to the working
        // directory.
        mPhoto = mTmp.newFile("a.jpg");
        try (FileOutputStream out = new FileOutputStream(mPhoto)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The e-mail app that takes an image send.
        ComponentName email = new ComponentName("com.android.email",
                "com.android.email.activity.MessageCompose");
        // The activity must be known to the package manager before a filter can be added to it.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(email);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Together with ACTION_SEND and CATEGORY_DEFAULT, this lets an image send resolve to that
        // activity.
        filter.addDataType("image/*");
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(email, filter);
    }

    /**
     * Inserts a contact with a display name and takes its id from the last segment of the returned
     * uri. When mimeType is null no data row is added, giving a contact with neither phone number
     * nor e-mail address.
     */
    private Uri addContact(String name, String mimeType, String data) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        long id = Long.parseLong(mResolver.insert(ContactsContract.Contacts.CONTENT_URI, v)
                .getLastPathSegment());
        if (mimeType != null) {
            v = new ContentValues();
            v.put(ContactsContract.Data.CONTACT_ID, id);
            v.put(ContactsContract.Data.MIMETYPE, mimeType);
            v.put(ContactsContract.Data.DATA1, data);
            mResolver.insert(ContactsContract.Data.CONTENT_URI, v);
        }
        // What the contacts picker hands back: the contact's lookup uri.
        return ContactsContract.Contacts.getLookupUri(mResolver,
                ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("" + id).build());
    }

    /**
     * An explicit class name sends the intent straight to QuicklyGroupShare with image/jpeg as its
     * type.
     */
    private Intent share(Uri stream) {
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, stream)
                .setClassName(mApp, QuicklyGroupShare.class.getName());
    }

    /**
     * Runs the tasks already queued on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharesPhotoByMmsAndEmail() {
        MediaStoreStub.install();
        Uri photo = MediaStoreStub.importFile(mApp, mPhoto.getAbsoluteFile());
        Intent send = share(photo);
        // With the component cleared and the package set, resolution goes through the app's own
        // manifest filters.
        send.setComponent(null).setPackage(mApp.getPackageName());
        ResolveInfo ri = mApp.getPackageManager().resolveActivity(send, 0);
        assertEquals(QuicklyGroupShare.class.getName(), ri.activityInfo.name);

        Uri alice = addContact("Alice", Phone.CONTENT_ITEM_TYPE, "5551234");
        Uri bob = addContact("Bob", Email.CONTENT_ITEM_TYPE, "bob@example.com");
        Activity activity = Robolectric.buildActivity(QuicklyGroupShare.class, share(photo))
                .setup().get();
        assertNotNull(((ImageView) activity.findViewById(R.id.photo)).getDrawable());
        ShadowActivity sa = shadowOf(activity);
        // Each add click starts ACTION_PICK for a result; receiveResult delivers the contact uri
        // back to the activity.
        for (Uri contact : new Uri[] { alice, bob }) {
            activity.findViewById(R.id.addcontact).performClick();
            Intent pick = sa.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
            idle();
        }
        ((EditText) activity.findViewById(R.id.subject)).setText("Hi");
        ((EditText) activity.findViewById(R.id.sharecontent)).setText("Look");
        activity.findViewById(R.id.send).performClick();
        idle();

        List<Intent> mms = new ArrayList<>();
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            // Only the SEND_MMS broadcasts are collected; exactly one must carry the phone number
            // and the photo uri.
            if ("com.android.mms.intent.action.SEND_MMS".equals(i.getAction())) mms.add(i);
        }
        assertEquals(1, mms.size());
        String[] address = mms.get(0).getStringArrayExtra("address");
        assertEquals(1, address.length);
        // Trimmed, because the address may carry a leading space.
        assertEquals("5551234", address[0].trim());
        assertEquals(photo, mms.get(0).getParcelableExtra("uri"));

        Intent mail = null;
        // Drains every started activity and keeps the last ACTION_SEND, which is the e-mail send.
        for (Intent i; (i = sa.getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_SEND.equals(i.getAction())) mail = i;
        }
        assertNotNull(mail);
        assertArrayEquals(new String[] { "bob@example.com" },
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(photo, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sending finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableContactFirstLeavesEachRowItsOwnChoice() {
        Activity activity = Robolectric.buildActivity(QuicklyGroupShare.class,
                share(Uri.fromFile(mPhoto))).setup().get();
        ShadowActivity sa = shadowOf(activity);
        // The contacts are added in this order: one with no number or address, an e-mail, a phone
        // number, then another e-mail.
        for (Uri contact : new Uri[] { addContact("Dave", null, null),
                addContact("Carol", Email.CONTENT_ITEM_TYPE, "carol@example.org"),
                addContact("Bob", Phone.CONTENT_ITEM_TYPE, "5550001"),
                addContact("Erin", Email.CONTENT_ITEM_TYPE, "erin@example.org") }) {
            activity.findViewById(R.id.addcontact).performClick();
            sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(contact));
            idle();
        }
        ListView list = activity.findViewById(R.id.contactlist);
        // Deletes the row at index 1 before sending, so that row's address must not be sent.
        list.getChildAt(1).findViewById(R.id.delete).performClick();   // Carol
        idle();
        activity.findViewById(R.id.send).performClick();
        idle();

        String[] address = null;
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.android.mms.intent.action.SEND_MMS".equals(i.getAction())) {
                address = i.getStringArrayExtra("address");
            }
        }
        // Compared exactly, including the leading space the address carries.
        assertArrayEquals(new String[] { " 5550001" }, address);
        Intent mail = null;
        for (Intent i; (i = sa.getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_SEND.equals(i.getAction())) mail = i;
        }
        // Only the e-mail contact that was not deleted is addressed.
        assertArrayEquals(new String[] { "erin@example.org" },
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void contactWithNeitherNumberNorAddressIsNotAdded() {
        Uri alice = addContact("Alice", Phone.CONTENT_ITEM_TYPE, "5551234");
        Uri carol = addContact("Carol", null, null);
        // "contactid" holds the contact ids, the last segment of each lookup uri, joined by
        // commas.
        Intent intent = share(Uri.fromFile(mPhoto)).putExtra("contactid",
                alice.getLastPathSegment() + "," + carol.getLastPathSegment());
        Activity activity = Robolectric.buildActivity(QuicklyGroupShare.class, intent)
                .setup().get();
        idle();
        ListView list = activity.findViewById(R.id.contactlist);
        // Only the contact with a phone number makes a row; the one with no data is left out.
        assertEquals(1, list.getAdapter().getCount());
        TextView name = list.getChildAt(0).findViewById(R.id.contact_name);
        assertEquals("Alice", name.getText().toString());
    }

    @Test
    public void sharedImageProviderUriFindsThePhoto() throws Exception {
        // The provider uri ends in the photo's relative path after "/image/".
        Uri uri = Uri.parse(SharedImageProvider.CONTENT_URI + "/image/" + mPhoto.getPath());
        Activity activity = Robolectric.buildActivity(QuicklyGroupShare.class, share(uri))
                .setup().get();
        ImageView photo = activity.findViewById(R.id.photo);
        // Polls up to 500 times with 10 ms sleeps, since the image is loaded off the main thread.
        for (int i = 0; i < 500 && photo.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(photo.getDrawable());
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // 40x30 shows the photo was decoded at its full size.
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        // The messaging and e-mail apps read the shared uri through the provider.
        assertEquals(mPhoto.getPath(), DBHelper.getPhotoPath(uri, activity));
        // Reading through the provider must give the file's exact bytes.
        try (InputStream in = mResolver.openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(mPhoto.toPath()), in.readAllBytes());
        }
    }
}
