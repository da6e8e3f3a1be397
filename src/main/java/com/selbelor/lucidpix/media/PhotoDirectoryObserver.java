package com.selbelor.lucidpix.media;

import android.os.FileObserver;

import com.selbelor.lucidpix.utils.worker.Convert3dNotifier;
import com.selbelor.util.FileUtils;

import logging.core.Logger;

import java.io.File;

/**
 * Watches one folder for new pictures; each new jpg/jpeg/png file there is offered to
 * Convert3dNotifier, which posts the "convert to 3D" notification for it (its own limits apply).
 * Events arrive on the observer's thread, off the main thread, where the notifier may load the picture.
 */
public final class PhotoDirectoryObserver extends FileObserver {

    /** The analytics source of notifications for pictures seen in a watched folder. */
    public static final int SOURCE_FOLDER_WATCH = 1;

    private static final int EVENTS = FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO;

    private final String directory;

    public PhotoDirectoryObserver(String directory) {
        super(directory, EVENTS);
        this.directory = directory;
    }

    @Override
    public void onEvent(int event, String path) {
        if (path == null || path.startsWith(".")) {
            return;
        }
        File file = new File(directory, path);
        // A picture still being written fails to load in the notifier, which then changes nothing;
        // its CLOSE_WRITE follows.
        if (!FileUtils.isImageFile(file) || FileUtils.isDepthImage(file)) {
            return;
        }
        try {
            boolean sent = new Convert3dNotifier(SOURCE_FOLDER_WATCH).sendConvertNotification(file.getAbsolutePath());
            Logger.debug("new photo %s, notified: %b", file.getAbsolutePath(), sent);
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
