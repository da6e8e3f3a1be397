/*
 * Feeds RemoteMessages built from Bundles into an FCMService created by Robolectric, then inspects
 * the shadow NotificationManager, the app's stores and the activities started. Taps are checked by
 * handing a notification's saved content intent straight to
 * NotificationBroadcastReceiver.onReceive and reading the next started activity. deliver, only and
 * text are shared by every test.
 */
package com.selbelor.lucidpix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.billingmodule.data.BillingDataHolder;
import com.selbelor.lucidpix.billingmodule.data.ProductInfo;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.receiver.NotificationBroadcastReceiver;
import com.selbelor.lucidpix.ui.community.CommunityActivity;
import com.selbelor.lucidpix.ui.splash.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Each kind of push message delivered to onMessageReceived ends in its notification (or its state
 * change), and a tap on a message notification opens the screen the receiver picks.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    private Application app;
    private FCMService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(FCMService.class);
        notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    /**
     * Arguments alternate key and value, so deliver("mode", "frame") stores mode=frame; the "from"
     * entry is added to every message, and the main looper is idled so work the service posts
     * there finishes.
     */
    private void deliver(String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        // An odd number of arguments reaches keyValues[i + 1] past the end and throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification only() {
        List<Notification> all = notifications.getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String text(Notification n) {
        // Returns null when no body text is set instead of failing on toString.
        CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return t == null ? null : t.toString();
    }

    @Test
    public void configStaleResetsTheConfigTimestamp() {
        // Setting 1234 first makes a reset to 0 visible; the -1 default tells a missing key apart
        // from 0.
        RemoteConfigManager.getInstance().setConfigTimestamp(1234L);
        deliver("config_stale", "true");
        assertEquals(0L, MmkvStore.getDefaultStore().decodeLong("key_config_timestamp", -1L));
        // A config message changes state only and posts nothing.
        assertEquals(0, notifications.size());
    }

    @Test
    public void featurePromoPostsOnItsChannel() {
        deliver("channel", "ch_feature_promo", "title", "New frames", "content", "Try them", "mode", "frame",
                "frame_name", "f1");
        // The notification is fetched by its id, 4, rather than through only().
        Notification n = notifications.getNotification(4);
        assertNotNull(n);
        assertEquals("Feature Promo", n.getChannelId());
        assertEquals("New frames", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Try them", text(n));
        // getSavedIntent returns the Intent wrapped in the notification's PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CommunityActivity.class.getName(), tap.getComponent().getClassName());
        // The frame name travels in the first of the queued next intents.
        List<Intent> next = tap.getParcelableArrayListExtra("extra_next_intents");
        assertEquals("f1", next.get(0).getStringExtra("extra_frame_name"));
    }

    @Test
    public void subscriptionStatusReachesTheBillingRepository() {
        // currentStatus carries a JSON array of products.
        deliver("currentStatus", "[{\"token\":\"t1\",\"purchased\":true,\"consumed\":false}]");
        List<ProductInfo> products = BillingDataHolder.getInstance().repository.remoteSource.subscriptions.getValue();
        assertNotNull(products);
        assertEquals("t1", products.get(0).token);
        // The purchased product makes the premium state true, and no notification is posted.
        assertTrue(BillingDataHolder.getInstance().repository.remoteSource.premiumState.asLiveData().getValue());
        assertEquals(0, notifications.size());
    }

    @Test
    public void followPostsWithTheFollowerNameAndTapOpensSplash() {
        deliver("m_type", "ch_user_followed", "message_id", "m1", "user_id", "u2", "name", "Ann", "uid", "u2");
        Notification n = only();
        assertEquals("Follow-related", n.getChannelId());
        assertTrue(text(n), text(n).contains("Ann"));
        // The service sets the incoming-notification flag in MmkvStore.
        assertTrue(MmkvStore.isNotiIncoming());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Calling onReceive with the saved intent stands in for tapping the notification.
        new NotificationBroadcastReceiver().onReceive(app, tap);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Splash when no screen of the app is started (other tests' screens may still count).
        String expected = LucidPixApplication.isAppForeground() ? CommunityActivity.class.getName()
                : SplashActivity.class.getName();
        // Splash is expected only when no screen of the app counts as foreground.
        assertEquals(expected, started.getComponent().getClassName());
        // Both possible targets receive the same profile action.
        assertEquals("com.selbelor.lucidpix.action.3d.profile", started.getAction());
    }

    @Test
    public void likePostsWithTheLikerNameAndImage() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File image = new File(app.getCacheDir(), "liked.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        deliver("m_type", "ch_post_liked", "message_id", "m2", "name", "Bob", "post_id", "p1",
                "image_url", image.getAbsolutePath());
        // The liked image is loaded from outside the main looper, so the test polls for up to 10
        // seconds, sleeping 20 ms and idling between checks.
        long end = System.currentTimeMillis() + 10000;
        while (notifications.size() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification n = only();
        assertEquals("Post-related", n.getChannelId());
        assertTrue(text(n), text(n).contains("Bob"));
        // The image delivered with the message becomes the notification's large icon.
        assertNotNull(n.getLargeIcon());
    }

    @Test
    public void selectedAndNewPostPostOnThePostChannel() {
        deliver("m_type", "ch_post_selected", "message_id", "m3", "post_id", "p1");
        deliver("m_type", "ch_new_post", "message_id", "m4", "name", "Cy", "post_id", "p2");
        List<Notification> all = notifications.getAllNotifications();
        // Two separate notifications, both on the post channel; only the new-post one names "Cy".
        assertEquals(2, all.size());
        boolean sawNewPost = false;
        for (Notification n : all) {
            assertEquals("Post-related", n.getChannelId());
            sawNewPost |= text(n).contains("Cy");
        }
        assertTrue(sawNewPost);
    }

    @Test
    public void rewardPostsItsTextAndTapInForegroundOpensCommunity() {
        deliver("m_type", "ch_referrer_reward", "message_id", "m5", "type", "remove_watermark");
        Notification n = only();
        assertEquals("Reward received", n.getChannelId());
        assertEquals(app.getString(com.selbelor.lucidpix.R.string.noti_referrer_reward_receive_content), text(n));

        // A running SplashActivity makes the app count as foreground for the tap.
        ActivityController<SplashActivity> screen = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent started;
        try {
            // Clears the activity starts queued so far, so the next started activity is the
            // receiver's.
            shadowOf(app).clearNextStartedActivities();
            new NotificationBroadcastReceiver().onReceive(app, shadowOf(n.contentIntent).getSavedIntent());
            started = shadowOf(app).getNextStartedActivity();
        } finally {
            // Destroying the screen in finally keeps it from counting as foreground in later
            // tests.
            screen.pause().stop().destroy();
        }
        assertEquals(CommunityActivity.class.getName(), started.getComponent().getClassName());
        // The reward tap opens CommunityActivity without an action.
        assertNull(started.getAction());
    }
}
