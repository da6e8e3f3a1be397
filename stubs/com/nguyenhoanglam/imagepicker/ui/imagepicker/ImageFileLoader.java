// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// scans the device's pictures through MediaStore on a background thread, newest first, skipping rows whose file is
// gone; in folder mode it also groups them by album. The listener is called on that background thread. A missing
// MediaStore answer (no provider) is reported as a NullPointerException.
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.nguyenhoanglam.imagepicker.listener.OnImageLoaderListener;
import com.nguyenhoanglam.imagepicker.model.Folder;
import com.nguyenhoanglam.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ImageFileLoader {
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };

    private final Context context;
    private ExecutorService executor;
    private Future<?> task;

    public ImageFileLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void loadDeviceImages(final boolean isFolderMode, final OnImageLoaderListener listener) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        task = executor.submit(() -> scan(isFolderMode, listener));
    }

    public synchronized void abortLoadImages() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void scan(boolean isFolderMode, OnImageLoaderListener listener) {
        List<Image> images = new ArrayList<>();
        Map<String, Folder> folders = new LinkedHashMap<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null) {
                listener.onFailed(new NullPointerException("MediaStore gave no cursor"));
                return;
            }
            while (cursor.moveToNext()) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(PROJECTION[0]));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[1]));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[2]));
                String bucket = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[3]));
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                Image image = new Image(id, name, path);
                images.add(image);
                if (isFolderMode) {
                    String folderName = bucket != null ? bucket : new File(path).getParentFile().getName();
                    Folder folder = folders.get(folderName);
                    if (folder == null) {
                        folder = new Folder(folderName);
                        folders.put(folderName, folder);
                    }
                    folder.getImages().add(image);
                }
            }
        } catch (RuntimeException e) {
            listener.onFailed(e);
            return;
        }
        listener.onImageLoaded(images, isFolderMode ? new ArrayList<>(folders.values()) : null);
    }
}
