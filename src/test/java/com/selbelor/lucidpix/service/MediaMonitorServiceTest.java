/*
 * Starts MediaMonitorService under Robolectric, drops a finished JPEG into the external
 * DCIM/Camera folder by an atomic move, and then polls the shadow notification manager for
 * notification id 3. Once that notification is found, the test checks its channel and its large
 * icon. It then unpacks the content intent: the tap opens CommunityActivity, and the last intent
 * in that activity's "extra_next_intents" list opens the edit activity with the photo's path and
 * source 11. The controller field links the test to tearDown, which destroys the service after
 * each run.
 */
package com.selbelor.lucidpix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.selbelor.lucidpix.ui.community.CommunityActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * A new picture in a watched camera folder ends in the "convert to 3D" notification, whose tap
 * leads to the editor with the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaMonitorServiceTest {

    /**
     * Set only once the service has been created; tearDown checks for null, so a test that fails
     * earlier does not fail a second time in cleanup.
     */
    private ServiceController<MediaMonitorService> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void newCameraPictureEndsInTheConvertNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The camera folder lies under Robolectric's emulated external storage and is created
        // before the service is built, so it already exists when the service starts.
        File camera = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        camera.mkdirs();
        controller = Robolectric.buildService(MediaMonitorService.class).create();

        // A 40x30 bitmap filled with green and compressed at quality 90 gives a small but valid
        // JPEG, rather than a file of arbitrary bytes.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        // The image is written in the cache dir, outside the camera folder, so the camera folder
        // only ever holds the complete file.
        File written = new File(app.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(written)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File photo = new File(camera, "IMG_0001.jpg");
        // The camera app finishes the file before it appears under its name.
        Files.move(written.toPath(), photo.toPath(), StandardCopyOption.ATOMIC_MOVE);

        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
        // Polls every 50 ms for at most 20 seconds and stops as soon as id 3 is posted; after the
        // deadline, the null check below reports that the notification is missing.
        long end = System.currentTimeMillis() + 20000;
        while (notifications.getNotification(3) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Notification n = notifications.getNotification(3);
        assertNotNull("no convert notification", n);
        assertEquals("3D Convert", n.getChannelId());
        assertNotNull(n.getLargeIcon());

        // The shadow returns the Intent that the PendingIntent was built from, so the test can
        // check its target and extras.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CommunityActivity.class.getName(), tap.getComponent().getClassName());
        // The edit intent is taken from the end of this list, not from the tap intent itself.
        List<Intent> next = tap.getParcelableArrayListExtra("extra_next_intents");
        Intent edit = next.get(next.size() - 1);
        assertEquals("com.selbelor.lucidpix.ui.edit.EditActivity", edit.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), edit.getStringExtra("extra_img_path"));
        // A default of 0 means a missing extra fails the check instead of matching by chance.
        assertEquals(11, edit.getIntExtra("extra_source", 0));
    }
}
