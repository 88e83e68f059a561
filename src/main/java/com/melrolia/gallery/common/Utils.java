package com.melrolia.gallery.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melrolia.gallery.data.DataManager;
import com.melrolia.gallery.data.MediaItem;
import com.melrolia.gallery.data.MediaObject;
import com.melrolia.gallery.data.MediaSet;
import com.melrolia.gallery.data.Path;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class Utils {
    public static void assertTrue(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }

    /**
     * Deletes the file and the MediaStore row of each item path, and of each item of each album
     * path; a folder left empty by that goes too.
     */
    public static void deleteFileByDirPath(DataManager manager, List<Path> paths) {
        LinkedHashSet<File> folders = new LinkedHashSet<File>();
        for (Path path : paths) {
            if (path == null) continue;
            MediaObject object = manager.getMediaObject(path);
            if (object instanceof MediaSet) {
                MediaSet set = (MediaSet) object;
                set.reload();
                ArrayList<MediaItem> items = set.getMediaItem(0, set.getMediaItemCount());
                for (MediaItem item : items) {
                    folders.add(deleteItem(item));
                }
            } else if (object instanceof MediaItem) {
                folders.add(deleteItem((MediaItem) object));
            }
        }
        for (File folder : folders) {
            if (folder == null) continue;
            String[] left = folder.list();
            if (left != null && left.length == 0) {
                folder.delete();
            }
        }
    }

    // Returns the item's folder.
    private static File deleteItem(MediaItem item) {
        String filePath = item.getFilePath();
        item.delete();
        if (filePath == null) return null;
        File file = new File(filePath);
        file.delete();
        return file.getParentFile();
    }

    /** Asks the media scanner to bring the files, added or changed, into the MediaStore. */
    public static void scanFile(Context context, String[] paths) {
        for (String path : paths) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(path))));
        }
    }
}
