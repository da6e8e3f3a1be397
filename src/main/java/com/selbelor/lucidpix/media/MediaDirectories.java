package com.selbelor.lucidpix.media;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The shared storage MediaMonitorService watches, and the observers it started there (kept here so
 * they stay referenced while the service lives).
 */
public final class MediaDirectories {

    /** The root of shared storage; null when there is none. */
    public final File externalStorageDir;

    public final List<PhotoDirectoryObserver> observers = new ArrayList<>();

    public MediaDirectories() {
        externalStorageDir = Environment.getExternalStorageDirectory();
    }
}
