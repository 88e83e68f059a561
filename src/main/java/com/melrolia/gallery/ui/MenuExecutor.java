package com.melrolia.gallery.ui;

import android.view.Menu;
import android.view.MenuItem;

import com.melrolia.gallery.R;
import com.melrolia.gallery.app.AbstractGalleryActivity;
import com.melrolia.gallery.data.MediaObject;

/** Menu state of a page from the operations its current item supports. */
public class MenuExecutor {

    public MenuExecutor(AbstractGalleryActivity activity, SelectionManager selectionManager) {
    }

    public static String getMimeType(int type) {
        switch (type) {
            case MediaObject.MEDIA_TYPE_IMAGE:
                return "image/*";
            case MediaObject.MEDIA_TYPE_VIDEO:
                return "video/*";
            default:
                return "*/*";
        }
    }

    public static void updateMenuOperation(Menu menu, int supported) {
        setMenuItemVisible(menu, R.id.action_share, (supported & MediaObject.SUPPORT_SHARE) != 0);
        setMenuItemVisible(menu, R.id.action_edit, (supported & MediaObject.SUPPORT_EDIT) != 0);
    }

    private static void setMenuItemVisible(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) item.setVisible(visible);
    }

    /** No operation of its own runs in the background, so there is nothing to stop. */
    public void pause() {
    }
}
