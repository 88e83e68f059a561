package com.melrolia.gallery.app;

import android.graphics.Bitmap;

import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.util.Future;
import com.melrolia.gallery.util.FutureListener;

/** The parts of a slideshow: its slides and the model that supplies them one by one. */
public final class SlideshowPage {

    private SlideshowPage() {
    }

    public static class Slide {
        public Bitmap bitmap;
        public MediaItem item;
        public int index;

        public Slide(MediaItem item, int index, Bitmap bitmap) {
            this.item = item;
            this.index = index;
            this.bitmap = bitmap;
        }
    }

    public interface Model {
        public void pause();

        public void resume();

        /** Hands the next slide to the listener once it is loaded; null when there is none. */
        public Future<Slide> nextSlide(FutureListener<Slide> listener);
    }
}
