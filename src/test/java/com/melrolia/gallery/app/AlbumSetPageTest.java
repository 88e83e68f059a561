package com.melrolia.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melrolia.gallery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumSetPageTest {

    private static void draw(Gallery activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noPreviewAlbumsShowsEmptyPrompt() {
        Gallery activity = Robolectric.buildActivity(Gallery.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        draw(activity);
        TextView text = (TextView) activity.findViewById(R.id.empty_mainphoto_text);
        assertEquals(View.VISIBLE, ((View) text.getParent()).getVisibility());
        assertEquals(activity.getString(R.string.mainphotoview_no_albums_select), text.getText());
    }
}
