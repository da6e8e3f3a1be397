package com.selbelor.lucidpix.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.service.FCMService;
import com.selbelor.lucidpix.ui.community.CommunityActivity;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.ui.main.threedframe.group.ThreeDFrameGroupFragment;
import com.selbelor.lucidpix.ui.main.view.FrameGroupPicker;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;
import com.selbelor.lucidpix.ui.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher signs in and opens the main screen, which shows the frame catalogue under its
 * toolbar; a promo push opens it with its frame selected; Remote Config's group tables make the
 * catalogue's groups.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenFromSplashShowsFrameCatalogue() throws Exception {
        FirebaseAuth.getInstance().signOut();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                        .putExtra(MainActivity.EXTRA_SOURCE, 12)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.getSupportActionBar());
        ThreeDFrameGroupFragment frames = (ThreeDFrameGroupFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.frame_container);
        assertNotNull(frames);
        FrameGroupPicker picker = main.findViewById(R.id.frame_group_picker);
        for (int i = 0; i < 200 && !picker.groupAdapter.hasItems(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(picker.groupAdapter.hasItems());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void promoPushOpensMainWithItsFrameSelected() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        Bundle data = new Bundle();
        data.putString("channel", "ch_feature_promo");
        data.putString("mode", "frame");
        data.putString("frame_name", "mask2");
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data));
        Notification promo = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
                shadowOf(promo.contentIntent).getSavedIntent()).setup().get();
        Intent next = shadowOf(community).getNextStartedActivity();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int i = 0; i < 200 && main.selectedMask == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("mask2", main.selectedMask.getName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void remoteConfigGroupsShowInTheCatalogueWithReadableNames() throws Exception {
        CommunityApi.useRemoteConfig("{\"mask_group_mask_ids\":{\"popular\":[\"boom\",\"chat\"],"
                + "\"new\":[\"waterdrop\"]},\"mask_group_order\":{\"new\":1,\"popular\":2}}");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
            FrameGroupPicker picker = main.findViewById(R.id.frame_group_picker);
            List<TextView> names = new ArrayList<>();
            for (int i = 0; i < 200 && names.size() < 2; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
                names.clear();
                for (int j = 0; j < picker.mRecyclerViewGroup.getChildCount(); j++) {
                    TextView name = picker.mRecyclerViewGroup.getChildAt(j).findViewById(R.id.mask_name);
                    if (name != null && name.getText().length() > 0) {
                        names.add(name);
                    }
                }
            }
            List<String> texts = new ArrayList<>();
            for (TextView name : names) {
                texts.add(name.getText().toString());
                assertEquals(Color.WHITE, name.getCurrentTextColor());
            }
            assertTrue(texts.toString(), texts.contains("popular") && texts.contains("others"));
            PreviewScreen.screenshot(main.getWindow().getDecorView(), new File("target/screens/MainActivity-groups.png"));
        } finally {
            CommunityApi.useRemoteConfig(null);
        }
    }
}
