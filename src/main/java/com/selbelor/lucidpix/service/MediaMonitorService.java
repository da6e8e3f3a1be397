/*
 * Watches photo directories on external storage while the service runs. onCreate briefly enters
 * the foreground with a notification. It then builds a MediaDirectories holder and starts one
 * PhotoDirectoryObserver for DCIM/Camera, one per FaceApp folder and one per photo editor folder
 * under Pictures, keeping each in the holder's observers list. onDestroy stops and clears those
 * observers and then tells MediaMonitorUtils the monitor has ended.
 */
package com.selbelor.lucidpix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import logging.core.Logger;

import com.selbelor.util.MediaUtils;
import com.selbelor.lucidpix.media.MediaDirectories;
import com.selbelor.lucidpix.media.PhotoDirectoryObserver;
import com.selbelor.lucidpix.notification.ForegroundNotifier;
import com.selbelor.lucidpix.utils.MediaMonitorUtils;

public class MediaMonitorService extends Service {

	/**
	 * True from onCreate until onDestroy.
	 */
	private boolean running = false;

	private MediaDirectories directoryMonitor;

	@Override
	public IBinder onBind(final Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		running = true;

		Logger.debug("onCreate", new Object[0]);

		startForegroundCompat();

		try {
			directoryMonitor = new MediaDirectories();

			// A null external directory becomes an empty path, which ends setup with no observers;
			// onDestroy then finds an empty list.
			String sdcardPath = directoryMonitor.externalStorageDir != null ? directoryMonitor.externalStorageDir.getAbsolutePath() : "";
			if (TextUtils.isEmpty(sdcardPath)) {
				Logger.debug("Failed to monitor photo directory, null external path", new Object[0]);
				return;
			}

			// Add DCIM/Camera as monitor directory
			PhotoDirectoryObserver directoryObserver = new PhotoDirectoryObserver(sdcardPath + "/" + Environment.DIRECTORY_DCIM + "/Camera");
			// Each observer is started before it is stored, so onDestroy can stop every observer
			// it finds in the list.
			directoryObserver.startWatching();
			directoryMonitor.observers.add(directoryObserver);

			// Add FaceApp mediaTypeFolder as monitor directory
			for (String path : MediaUtils.FACEAPP_FOLDERS) {
				PhotoDirectoryObserver photoDirObserver = new PhotoDirectoryObserver(sdcardPath + "/" + path);
				photoDirObserver.startWatching();
				directoryMonitor.observers.add(photoDirObserver);
			}

			// Add folders under Pictures as monitor directories
			for (String path : MediaUtils.PHOTO_EDITOR_FOLDERS) {
				PhotoDirectoryObserver photoDirObserver = new PhotoDirectoryObserver(sdcardPath + "/" + Environment.DIRECTORY_PICTURES + "/" + path);
				photoDirObserver.startWatching();
				directoryMonitor.observers.add(photoDirObserver);
			}
		} catch (Exception exception) {
			// An exception aborts the remaining registrations, but observers added before it stay
			// in the list and are stopped in onDestroy.
			Logger.error(exception);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		running = false;

		Logger.debug("onDestroy", new Object[0]);

		if (directoryMonitor != null) {
			for (PhotoDirectoryObserver observer : directoryMonitor.observers) {
				observer.stopWatching();
			}
			// Clearing the list means a later pass cannot reach observers that were already
			// stopped.
			directoryMonitor.observers.clear();
		}

		MediaMonitorUtils.onMonitorDestroyed(getApplicationContext());
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		Logger.debug("onStartCmd, intent:" + intent + ", flags:" + flags + ", startId:" + startId, new Object[0]);

		startForegroundCompat();

		stopForegroundCompat();

		// Restart if killed, without redelivering the intent
		return START_STICKY;
	}

	private void startForegroundCompat() {
		try {
			// Enters the foreground under notification id 5, then stopForegroundCompat leaves the
			// foreground again right away on API 26 and later, removing that notification.
			startForeground(5, ForegroundNotifier.createNotification());
			stopForegroundCompat();
		} catch (Exception exception) {
			Logger.error(exception);
		}
	}

	private void stopForegroundCompat() {
		// Below API 26 nothing is removed, so the service stays in the foreground once
		// startForeground succeeds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(true);
		}
	}
}
