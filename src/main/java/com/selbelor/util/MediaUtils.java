/*
 * Reads the most recently taken image from MediaStore, and asks the media scanner to index the
 * given paths. The folder-name arrays are public constants for callers.
 */
package com.selbelor.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import logging.core.Logger;

public final class MediaUtils {

    /**
     * Holds the bucket display name and the DATA path of one image row. Both fields are public and
     * mutable.
     */
    public static final class RecentPhoto {

        public String folderName;
        public String path;

        public RecentPhoto(String folderName, String path) {
            this.folderName = folderName;
            this.path = path;
        }
    }

    public static final String[] CAMERA_FOLDERS = new String[]{
            "Camera",
            "DCIM",
            "VSCO",
            "FaceApp",
            "PicsArt",
            "Pic Collage"
    };

    public static final String[] FACEAPP_FOLDERS = new String[]{
            "FaceApp"
    };

    public static final String[] PHOTO_EDITOR_FOLDERS = new String[]{
            "PicsArt",
            "Pic Collage",
            "VSCO"
    };

    /**
     * Gives null when the cursor is null, when no rows come back, or when any exception occurs (it
     * is logged). The cursor is closed in finally on every path.
     */
    public static MediaUtils.RecentPhoto getLastPhoto(final Context context) {
        Cursor cursor = null;
        RecentPhoto recentPhoto = null;

        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA
        };
        // A null selection with null args queries every image in the external content URI.
        String selection = null;

        String[] args = null;

        try {
            Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Rows are sorted newest first by date taken.
            // Only the first row is read.
            String order = MediaStore.Images.Media.DATE_TAKEN + " DESC";

            cursor = context.getContentResolver().query(mediaUri,
                    projection,
                    selection,
                    args,
                    order);

            if (cursor != null && cursor.moveToFirst()) {
                int folderIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                String stringFolder = cursor.getString(folderIndex);
                String path = cursor.getString(pathIndex);
                recentPhoto = new MediaUtils.RecentPhoto(stringFolder, path);
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return recentPhoto;
    }


    /**
     * No MIME types and no callback are passed, so the scanner works out types itself and the call
     * returns before scanning finishes.
     */
    public static void scanFile(final Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void scanFiles(final Context context, String[] paths) {
        MediaScannerConnection.scanFile(context, paths, null, null);
    }
}
