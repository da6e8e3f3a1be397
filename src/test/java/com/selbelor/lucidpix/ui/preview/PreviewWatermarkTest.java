package com.selbelor.lucidpix.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.ui.dialog.LottieHeaderDialog;
import com.selbelor.lucidpix.ui.preview.view.simpleflow.BaseSfMvpHolder;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The preview's watermark options as a user meets them: the remove button with and without a
 * referral reward in Firestore, the rewarded video that never fills, the invite link, and the rate
 * dialog after a glTF save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewWatermarkTest {

    private Application app;
    private FirebaseFirestore db;
    private String userId;
    private ActivityController<PreviewActivity> controller;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        app = RuntimeEnvironment.getApplication();
        AppStorage.getInstance().context = app;
        db = FirebaseFirestore.getInstance();
        // A fresh anonymous account, so rewards and links of other tests are not this user's.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInAnonymously();
        shadowOf(Looper.getMainLooper()).idle();
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private BasicPhoto pair() {
        Bitmap rgb = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Bitmap depth = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                rgb.setPixel(x, y, Color.rgb(x * 255 / 400, 120, y * 255 / 300));
                int d = x < 200 ? 210 : 70;
                depth.setPixel(x, y, Color.rgb(d, d, d));
            }
        }
        File rgbFile = AppStorage.getInstance().newImageFile();
        File depthFile = FileUtils.getSiblingDepthFile(rgbFile);
        BitmapUtils.saveBitmap(rgb, rgbFile);
        BitmapUtils.saveBitmap(depth, depthFile);
        return new BasicPhoto(rgbFile.getAbsolutePath(), depthFile.getAbsolutePath(), System.currentTimeMillis());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The preview opened from its intent, its photo shown with the watermark on. */
    private PreviewActivity open() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PreviewActivity.launch(caller, pair(), 4);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity activity = controller.get();
        waitFor(() -> activity.sceneFragment.getGltfAsset() != null && watermark(activity) == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.mPremiumBottomView.getVisibility());
        return activity;
    }

    private static int watermark(PreviewActivity activity) {
        View scene = activity.sceneFragment.getView();
        return scene == null ? View.GONE : scene.findViewById(R.id.preview_water_mark).getVisibility();
    }

    private static void tap(PreviewActivity activity, int buttonId) {
        activity.mPremiumBottomView.findViewById(buttonId).performClick();
    }

    private void addReward(String owner) {
        Map<String, Object> reward = new HashMap<>();
        reward.put("owner_id", owner);
        reward.put("type", "remove_watermark");
        reward.put("consumed", false);
        db.collection("reward").document().set(reward);
    }

    private List<DocumentSnapshot> rewards(boolean consumed) {
        return db.collection("reward").whereEqualTo("owner_id", userId)
                .whereEqualTo("consumed", consumed).get().getResult().getDocuments();
    }

    @Test
    public void withoutARewardTheSubscribeOfferShowsAndTheUnfilledVideoLeavesTheWatermark() throws Exception {
        PreviewActivity activity = open();
        assertEquals(View.GONE, activity.mPremiumSubscribeView.getVisibility());

        tap(activity, R.id.rm_watermark);
        waitFor(() -> activity.mPremiumSubscribeView.getVisibility() == View.VISIBLE);
        assertFalse(activity.presenter.isPremiumUser());
        assertEquals(View.VISIBLE, watermark(activity));

        // The ad SDK has no fill: its load failure reaches the screen's listener, which closes the progress.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(activity, R.id.watch_video_btn);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotSame(before, progress);
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertFalse(activity.presenter.isPremiumUser());
        assertEquals(View.VISIBLE, watermark(activity));
        assertEquals(View.VISIBLE, activity.mPremiumBottomView.getVisibility());
    }

    @Test
    public void aStoredReferralRewardIsConsumedAndTakesTheWatermarkOff() throws Exception {
        addReward(userId);
        addReward(userId);
        addReward("someone-else");
        PreviewActivity activity = open();

        tap(activity, R.id.rm_watermark);
        waitFor(() -> activity.presenter.isPremiumUser());

        List<DocumentSnapshot> consumed = rewards(true);
        assertEquals(1, consumed.size());
        assertNotNull(consumed.get(0).get("consumed_time"));
        assertEquals(1, rewards(false).size());
        assertTrue(activity.isPremiumUser());
        assertTrue(watermark(activity) != View.VISIBLE);
        assertEquals(View.GONE, activity.mPremiumBottomView.getVisibility());
        assertTrue(activity.mPremiumSubscribeView.getVisibility() != View.VISIBLE);
    }

    @Test
    public void inviteFriendsSharesTheInviteLinkThroughAChooser() throws Exception {
        // An app on the device that takes shared text.
        ComponentName messenger = new ComponentName("com.example.messenger", "com.example.messenger.ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messenger, filter);
        PreviewActivity activity = open();

        tap(activity, R.id.invite_friends_btn);
        waitFor(() -> activity.inviteLink != null);

        String link = activity.inviteLink;
        assertTrue(link, link.startsWith("https://invite.example/"));
        DocumentSnapshot record = db.collection("dynamic_link").whereEqualTo("owner_id", userId)
                .get().getResult().getDocuments().get(0);
        assertEquals(link, record.getString("short_link"));
        assertTrue(record.getString("deep_link").contains(userId));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The cell of this option type in the share sheet's lower grid. */
    private static View sheetCell(PreviewActivity activity, int position) {
        RecyclerView more = activity.sceneView.findViewById(R.id.vg_share_more);
        RecyclerView.ViewHolder holder = more.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView.findViewById(R.id.item_container);
    }

    /** The picker's "next" item (action type 5), which opens the share sheet. */
    private static View nextItem(RecyclerView picker) throws Exception {
        Field type = BaseSfMvpHolder.class.getDeclaredField("itemType");
        Field item = BaseSfMvpHolder.class.getDeclaredField("vhLayoutItem");
        type.setAccessible(true);
        item.setAccessible(true);
        for (int i = 0; i < picker.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = picker.getChildViewHolder(picker.getChildAt(i));
            if (holder instanceof BaseSfMvpHolder && (Integer) type.get(holder) == 5) {
                return (View) item.get(holder);
            }
        }
        return null;
    }

    @Test
    public void theRateDialogShowsOnceEnoughPhotosWereSaved() throws Exception {
        // A user who saved before (rate gate passed) and two saves short of the remote frequency of 3.
        SharedPrefsAppPreferences prefs = new SharedPrefsAppPreferences(app);
        prefs.markThreeDPhotoSavedManually();
        prefs.incrementThreeDPhotoSaveTimes();
        prefs.incrementThreeDPhotoSaveTimes();
        PreviewActivity activity = open();

        waitFor(() -> activity.mSimpleFlowPicker.getChildCount() > 0);
        View next = nextItem(activity.mSimpleFlowPicker);
        assertNotNull(next);
        next.performClick();
        waitFor(() -> activity.sceneView != null && activity.sceneView.isShowing() && sheetCell(activity, 0) != null);

        // Save as file (type 5, first of the sheet's actions): below the frequency only the counter moves.
        sheetCell(activity, 0).performClick();
        waitFor(() -> activity.savedPhoto != null);
        assertEquals(3, prefs.getThreeDPhotoSaveTimes());
        assertFalse(ShadowDialog.getLatestDialog() instanceof LottieHeaderDialog);

        // The next save reaches the frequency: the enjoy dialog asks for a rating.
        activity.savedPhoto = null;
        Thread.sleep(1100); // the cell takes one tap a second
        sheetCell(activity, 0).performClick();
        waitFor(() -> activity.savedPhoto != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof LottieHeaderDialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_ratefivestar_title),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(1, prefs.getRateFiveStarDialogShowTimes());
    }
}
