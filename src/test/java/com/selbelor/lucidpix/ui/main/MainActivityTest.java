/*
 * Drives the main screen through Robolectric in four ways: from the splash screen's forwarded
 * intent, from a promo push notification via the community screen, with a downloaded but unbought
 * premium frame, and across a group reload. Remote Config tables and the frame database are
 * swapped through CommunityApi helpers and restored in finally blocks. The repository singleton is
 * reset by reflection so each start rebuilds it over the current settings. Frame groups load
 * asynchronously, so each test polls the group adapter while idling the main looper.
 */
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

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.repository.mask.MaskRepository;
import com.selbelor.lucidpix.model.mask.Mask;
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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher signs in and opens the main screen, which shows the frame catalogue under its
 * toolbar; a promo push opens it with its frame selected, also when a "new" group is shown first; an
 * unpaid premium frame is never chosen for the user; Remote Config's group tables make the
 * catalogue's groups; reloading the groups empties the frames of the group last opened.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenFromSplashShowsFrameCatalogue() throws Exception {
        // Starts signed out, so the splash screen runs from an anonymous state.
        FirebaseAuth.getInstance().signOut();
        // The source extra is passed through, so the main intent comes from the splash's own
        // forwarding.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                        .putExtra(MainActivity.EXTRA_SOURCE, 12)).setup().get();
        // The splash posts its start of the next screen; idling runs that before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.getSupportActionBar());
        ThreeDFrameGroupFragment frames = (ThreeDFrameGroupFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.frame_container);
        assertNotNull(frames);
        FrameGroupPicker picker = main.findViewById(R.id.frame_group_picker);
        // Polls up to 200 times at 50 ms, about 10 seconds, until the picker's group adapter has
        // items.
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
        // The group tables hold a "new" group, whose frames the catalogue shows first.
        CommunityApi.useRemoteConfig("{\"mask_group_mask_ids\":{\"popular\":[\"boom\",\"chat\"],"
                + "\"new\":[\"waterdrop\"]},\"mask_group_order\":{\"new\":1,\"popular\":2}}");
        newAppStart();
        try {
            Bundle data = new Bundle();
            data.putString("channel", "ch_feature_promo");
            data.putString("mode", "frame");
            data.putString("frame_name", "mask2");
            // The data bundle mimics a push on the promo channel that names frame mode and
            // "mask2"; the service turns it into a notification.
            Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data));
            // Reads the notification the service posted under id 4; its content intent opens the
            // community screen, which in turn starts the main screen.
            Notification promo = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
            CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
                    shadowOf(promo.contentIntent).getSavedIntent()).setup().get();
            Intent next = shadowOf(community).getNextStartedActivity();

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // The frame is selected only after the groups load, so this polls until selectedMask
            // is set.
            for (int i = 0; i < 200 && main.selectedMask == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertEquals("mask2", main.selectedMask.getName());
        } finally {
            // Clears the tables so later tests start from default settings.
            CommunityApi.useRemoteConfig(null);
        }
    }

    @Test
    public void unpaidDownloadedPremiumFrameIsNotChosenAtStartNorByAPromo() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        // A premium frame on the file server, listed by the Realtime Database, is downloaded but not bought.
        File serverFiles = Files.createTempDirectory("frames").toFile();
        CommunityApi.writePng(new File(serverFiles, "gold_frame.png"), Color.YELLOW, 100, 121);
        CommunityApi.writePng(new File(serverFiles, "gold_thumb.png"), Color.YELLOW, 50, 60);
        CommunityApi.writePng(new File(serverFiles, "gold_depth.png"), Color.GRAY, 100, 121);
        // serveFiles returns the server's base address; the "files/" path is appended to make each
        // file's URL.
        String files = CommunityApi.serveFiles(serverFiles) + "files/";
        // One "Release" entry, "gold", marked premium with a product id and pointing at the three
        // served PNGs.
        CommunityApi.useDatabase(serverFiles, "{\"Release\":{\"gold\":{\"thumb\":\"" + files + "gold_thumb.png\",\"frame\":\""
                + files + "gold_frame.png\",\"depth\":\"" + files + "gold_depth.png\",\"framelayer\":2,"
                + "\"timestamp\":1500000000000,\"premium\":true,\"productid\":\"frame_gold\"}}}");
        CommunityApi.useRemoteConfig(null);
        newAppStart();
        MaskRepository frames = RepositoryFactory.getInstance(RuntimeEnvironment.getApplication()).maskRepository;
        try {
            // The first list from loadMasks is searched, and only the frame named "gold" is
            // downloaded.
            for (Mask<?> mask : CommunityApi.await(frames.loadMasks()).get(0)) {
                if (mask.getName().equals("gold")) {
                    CommunityApi.await(frames.downloadMask(mask));
                }
            }
            // After download, the unbought premium frame is marked hidden.
            assertTrue(CommunityApi.await(frames.getMask("gold")).get(0).isHidden());

            // Neither a plain start nor a promo naming it chooses the frame, so the shutter never uses it.
            for (String frameName : new String[]{null, "gold"}) {
                MainActivity main = Robolectric.buildActivity(MainActivity.class,
                        new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                                .putExtra(MainActivity.EXTRA_FRAME_NAME, frameName)).setup().get();
                FrameGroupPicker picker = main.findViewById(R.id.frame_group_picker);
                for (int i = 0; i < 200 && !picker.groupAdapter.hasItems(); i++) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(50);
                }
                assertTrue(picker.groupAdapter.hasItems());
                // The message shows the extra and the chosen frame; having no frame chosen also
                // passes.
                assertTrue(frameName + ": " + main.selectedMask,
                        main.selectedMask == null || !main.selectedMask.getName().equals("gold"));
            }
        } finally {
            // Stops the file server and clears the property pointing the database at a file, so
            // other tests read the default database.
            CommunityApi.stop();
            System.clearProperty("lucidpix.database.file");
        }
    }

    @Test
    public void reloadingTheGroupsEmptiesTheFramesOfTheGroupLastOpened() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        FrameGroupPicker picker = main.findViewById(R.id.frame_group_picker);
        for (int i = 0; i < 200 && !picker.groupAdapter.hasItems(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The user opens a group, goes back to the groups, and fresh settings reload them.
        picker.mRecyclerViewGroup.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        int shown = picker.maskAdapter.getItemCount();
        assertTrue(shown > 0);
        // A one-element array, so the anonymous observer can add to the count.
        int[] removed = {0};
        // Counts every removal the adapter announces, so the test can check that the frames left
        // through removal notices and not only through a smaller count.
        picker.maskAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed[0] += itemCount;
            }
        });
        picker.findViewById(R.id.mask_return).performClick();
        ShadowLooper.idleMainLooper();
        // Reloads the configuration while the picker is back on the groups list.
        main.refreshConfig();
        ShadowLooper.idleMainLooper();

        assertEquals(0, picker.maskAdapter.getItemCount());
        // All the frames shown before are reported as removed, e.g. 5 shown gives 5 removed.
        assertEquals(shown, removed[0]);
    }

    /** A new start of the app: the frame catalogue's repository is made afresh over the current settings. */
    private static void newAppStart() throws Exception {
        // Nulls the private static "instance" field, so the next getInstance call builds a new
        // repository.
        Field instance = RepositoryFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void remoteConfigGroupsShowInTheCatalogueWithReadableNames() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        // The tables name two groups, "new" and "popular", ordered new first.
        CommunityApi.useRemoteConfig("{\"mask_group_mask_ids\":{\"popular\":[\"boom\",\"chat\"],"
                + "\"new\":[\"waterdrop\"]},\"mask_group_order\":{\"new\":1,\"popular\":2}}");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
            FrameGroupPicker picker = main.findViewById(R.id.frame_group_picker);
            List<TextView> names = new ArrayList<>();
            // The list is rebuilt each round from the visible group views, keeping only labels
            // with text, until at least two appear or 200 rounds pass.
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
                // Each shown group label must use white text.
                assertEquals(Color.WHITE, name.getCurrentTextColor());
            }
            // The shown labels must include "popular" and "others"; the message lists what was
            // found.
            assertTrue(texts.toString(), texts.contains("popular") && texts.contains("others"));
            PreviewScreen.screenshot(main.getWindow().getDecorView(), new File("target/screens/MainActivity-groups.png"));
        } finally {
            CommunityApi.useRemoteConfig(null);
        }
    }
}
