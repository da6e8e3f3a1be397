package com.selbelor.lucidpix.utils;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import timber.log.Timber;

public final class ImageUtils {

    /**
     * EXIF of an encoded image held in memory, or null when it cannot be read.
     */
    public static ExifInterface getExifOrientation(byte[] jpegData) {
        try {
            return new ExifInterface(new ByteArrayInputStream(jpegData));
        } catch (IOException e) {
            Timber.d(e, "getExifOrientation failed");
            return null;
        }
    }

    /**
     * The integer stored in the depth file's EXIF image unique id, 0 when the tag is missing or
     * the file cannot be read.
     */
    public static int readDepthTag(String filePath) {
        try {
            return new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_IMAGE_UNIQUE_ID, 0);
        } catch (IOException e) {
            Timber.d(e, "readDepthTag failed: %s", filePath);
            return 0;
        }
    }
}
