package com.melrolia.gallery.common;

/**
 * Names of EXIF tags for aperture, ISO and exposure time.
 */
public interface ExifTags {
    public static final String TAG_APERTURE = "FNumber";
    public static final String TAG_ISO = "ISOSpeedRatings";
    public static final String TAG_EXPOSURE_TIME = "ExposureTime";
}
