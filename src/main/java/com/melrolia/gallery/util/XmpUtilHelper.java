/*
 * Offers XMP read and write entry points; extraction returns null and writing returns false for
 * every input.
 */
package com.melrolia.gallery.util;

import com.adobe.xmp.XMPMeta;

import java.io.InputStream;

public class XmpUtilHelper {
    public static XMPMeta extractXMPMeta(InputStream is) {
        return null;
    }

    public static boolean writeXMPMeta(String path, Object meta) {
        return false;
    }
}
