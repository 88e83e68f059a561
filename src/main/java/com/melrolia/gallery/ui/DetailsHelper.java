/*
 * Builds text lines from a DetailsSource: a title line with the 1-based position and the count,
 * then one line for each entry with a non-null value, made of a localized label and a formatted
 * value. The inner view paints these lines on a panel added to the root pane. The static sShown
 * keeps at most one helper's panel attached: show hides the one shown before, and the static pause
 * hides whichever is shown. The panel has no lines until reloadDetails is called, and its size
 * comes only through layout.
 */
package com.melrolia.gallery.ui;

import android.content.Context;
import android.text.format.Formatter;
import android.view.MotionEvent;

import com.melrolia.gallery.R;
import com.melrolia.gallery.app.AbstractGalleryActivity;
import com.melrolia.gallery.data.MediaDetails;
import com.melrolia.gallery.util.GalleryUtils;

import java.util.ArrayList;
import java.util.Map.Entry;

/**
 * Shows the details of the source's current item as a panel over the root pane, one
 * "label: value" line each; a tap on the panel closes it through the CloseListener.
 */
public class DetailsHelper {
    private static final int PANEL_COLOR = 0xE0202020;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    /**
     * Static, so shared by every instance and every page.
     */
    private static DetailsHelper sShown;

    public interface DetailsSource {
        public MediaDetails getDetails();

        public int size();

        public int setIndex();
    }

    public interface CloseListener {
        public void onClose();
    }

    private final Context mContext;
    private final GLView mRootPane;
    private final DetailsSource mSource;
    private final DetailsView mView = new DetailsView();
    private CloseListener mCloseListener;
    private ArrayList<String> mLines = new ArrayList<String>();

    public DetailsHelper(AbstractGalleryActivity activity, GLView rootPane, DetailsSource source) {
        mContext = activity.getAndroidContext();
        mRootPane = rootPane;
        mSource = source;
    }

    public void setCloseListener(CloseListener listener) {
        mCloseListener = listener;
    }

    public void reloadDetails() {
        ArrayList<String> lines = new ArrayList<String>();
        lines.add(mContext.getString(R.string.details_title,
                mSource.setIndex() + 1, mSource.size()));
        MediaDetails details = mSource.getDetails();
        if (details != null) {
            for (Entry<Integer, Object> e : details) {
                if (e.getValue() == null) continue;
                lines.add(label(e.getKey()) + ": " + value(e.getKey(), e.getValue()));
            }
        }
        // The list is swapped whole, so render draws either the old lines or the new ones.
        mLines = lines;
        mView.invalidate();
    }

    private String label(int key) {
        switch (key) {
            case MediaDetails.INDEX_TITLE: return mContext.getString(R.string.title);
            case MediaDetails.INDEX_DATETIME: return mContext.getString(R.string.time);
            case MediaDetails.INDEX_WIDTH: return mContext.getString(R.string.width);
            case MediaDetails.INDEX_HEIGHT: return mContext.getString(R.string.height);
            case MediaDetails.INDEX_ORIENTATION: return mContext.getString(R.string.orientation);
            case MediaDetails.INDEX_DURATION: return mContext.getString(R.string.duration);
            case MediaDetails.INDEX_MIMETYPE: return mContext.getString(R.string.mimetype);
            case MediaDetails.INDEX_SIZE: return mContext.getString(R.string.file_size);
            case MediaDetails.INDEX_PATH: return mContext.getString(R.string.path);
            // A key with no label is shown as its number.
            default: return String.valueOf(key);
        }
    }

    private String value(int key, Object value) {
        if (key == MediaDetails.INDEX_SIZE && value instanceof Number) {
            // A size is taken as a byte count and formatted for the locale. A value of the wrong
            // type falls through to toString.
            return Formatter.formatFileSize(mContext, ((Number) value).longValue());
        }
        if (key == MediaDetails.INDEX_DURATION && value instanceof Number) {
            return GalleryUtils.formatDuration(mContext, ((Number) value).intValue());
        }
        return value.toString();
    }

    public void show() {
        // Showing the helper that is already shown does nothing. Otherwise the helper shown before
        // is hidden first, so two panels are never attached.
        if (sShown == this) return;
        if (sShown != null) sShown.hide();
        sShown = this;
        mRootPane.addComponent(mView);
        // Requests a layout so the root pane lays out the new component.
        mRootPane.requestLayout();
    }

    public void hide() {
        // Does nothing unless this helper's panel is the one shown.
        if (sShown != this) return;
        sShown = null;
        mRootPane.removeComponent(mView);
    }

    public void layout(int left, int top, int right, int bottom) {
        mView.layout(left, top, right, bottom);
    }

    /** Closes the details shown, when their page pauses. */
    public static void pause() {
        if (sShown != null) sShown.hide();
    }

    private class DetailsView extends GLView {
        @Override
        protected void render(GLCanvas canvas) {
            float density = mContext.getResources().getDisplayMetrics().density;
            // Sizes are in dp: 14 for text, 1.5 times that per line, 12 for padding. At density 2
            // the text is 28 px and the lines are 42 px apart.
            float textSize = 14 * density;
            float lineHeight = textSize * 1.5f;
            float pad = 12 * density;
            canvas.fillRect(0, 0, getWidth(), getHeight(), PANEL_COLOR);
            float y = pad;
            for (String line : mLines) {
                // drawText takes the top-left corner, so y is the top of each line.
                canvas.drawText(line, pad, y, textSize, TEXT_COLOR);
                y += lineHeight;
            }
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            // The listener is told only when the finger lifts, and the panel does not hide itself.
            // Every touch is consumed, so none reaches the views below the panel.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && mCloseListener != null) {
                mCloseListener.onClose();
            }
            return true;
        }
    }
}
