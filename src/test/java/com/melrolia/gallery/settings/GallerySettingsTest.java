package com.melrolia.gallery.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.melrolia.gallery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GallerySettingsTest {

    @Test
    public void wlanOnlyRowTogglesAndIsKept() {
        ActivityController<GallerySettingsActivity> controller =
                Robolectric.buildActivity(GallerySettingsActivity.class).setup();
        GallerySettingsActivity activity = controller.get();
        // No cloud agent: the cloud rows are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.setting_cloud).getVisibility());
        ImageView check = (ImageView) activity.findViewById(R.id.checkbox_only_WLAN_auto_sync);
        assertEquals(R.drawable.checkbox_gallery_image_normal,
                shadowOf(check.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.layout_only_WLAN_auto_sync).performClick();
        assertEquals(R.drawable.checkbox_gallery_image_select,
                shadowOf(check.getDrawable()).getCreatedFromResId());
        assertTrue(GallerySettingsActivity.isOnlyWifiAutoSync(activity));
        controller.pause().stop().destroy();

        GallerySettingsActivity again = Robolectric.buildActivity(GallerySettingsActivity.class)
                .setup().get();
        ImageView check2 = (ImageView) again.findViewById(R.id.checkbox_only_WLAN_auto_sync);
        assertEquals(R.drawable.checkbox_gallery_image_select,
                shadowOf(check2.getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.layout_only_WLAN_auto_sync).performClick();
        assertFalse(GallerySettingsActivity.isOnlyWifiAutoSync(again));
    }
}
