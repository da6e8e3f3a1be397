package com.selbelor.lucidpix.ui.preview;

import static com.selbelor.lucidpix.ui.preview.PreviewScreen.field;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.installShareTarget;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.open;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.pickerItem;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.surfaceArrives;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.unlockByReward;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.waitFor;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.waitForAsset;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.photoview.PhotoLayout;
import com.selbelor.lucidpix.ui.base.widget.CustomEditText;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.ui.dialog.LPDialog;
import com.selbelor.lucidpix.ui.edit.EditActivity;
import com.selbelor.lucidpix.ui.premium.PremiumActivity;
import com.selbelor.lucidpix.ui.share2gallery.Share2GalleryActivity;
import com.selbelor.lucidpix.ui.share2gallery.Share2GalleryActivityTest;
import com.selbelor.lucidpix.ui.share2gallery.nextsheet.GridOptionAdapter;
import com.selbelor.lucidpix.utils.worker.api.UploadImageApiWorkerTest;
import com.selbelor.lucidpix.wallpaper.LucidPixWallpaperService;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import stubserver.api.LucidApiServer;

/**
 * The preview's share sheet, opened from the picker's "next" item: each option a user picks in it
 * ends in its result (depth map beside the original, a send to the chosen app, a rendered video, the
 * submit form, the live wallpaper once unlocked), and a premium one picked unpaid in the subscribe
 * offer; the bottom panel's "Share to" row sends to an app as the sheet does; a share of a photo the
 * editor converted and uploaded reaches its post.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewShareSheetTest {

    private Application app;

    @Before
    public void setUp() {
        app = PreviewScreen.start();
        CommunityApi.signIn();
    }

    /** A 400x300 picture in the images folder, its depth map in the depth folder as a conversion leaves it. */
    private static BasicPhoto pair() {
        return PreviewScreen.pair(FileUtils::getCacheDepthFile);
    }

    /** The preview opened from its intent, its viewer loaded, and the share sheet opened by the picker's "next" item. */
    private PreviewActivity openSheet(BasicPhoto photo) throws Exception {
        return openSheet(open(photo, preview -> true).get());
    }

    /** The share sheet opened by the picker's "next" item of the preview, once its viewer is loaded. */
    private static PreviewActivity openSheet(PreviewActivity activity) throws Exception {
        waitForAsset(activity, () -> activity.mSimpleFlowPicker.getChildCount() > 0);
        assertNotNull(activity.sceneFragment.getGltfAsset());
        View next = pickerItem(activity.mSimpleFlowPicker, 5);
        assertNotNull("the picker's next item", next);
        next.performClick();
        waitFor(() -> sheetShows(activity));
        assertTrue("the share sheet shows", sheetShows(activity));
        return activity;
    }

    /** The share sheet's dialog shows, the sheet added through the fragment manager. */
    private static boolean sheetShows(PreviewActivity activity) {
        return activity.sceneView != null && activity.sceneView.getDialog() != null && activity.sceneView.getDialog().isShowing();
    }

    /** The sheet cell of this view type (an action type, or Integer.MAX_VALUE for an app), scrolled into view. */
    private static View cell(PreviewActivity activity, int grid, int viewType) throws Exception {
        RecyclerView list = activity.sceneView.getView().findViewById(grid);
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int position = i;
            if (list.getAdapter().getItemViewType(position) == viewType) {
                list.scrollToPosition(position);
                waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        throw new AssertionError("no sheet cell of type " + viewType);
    }

    /** Clicks the sheet cell of this view type. */
    private static void choose(PreviewActivity activity, int grid, int viewType) throws Exception {
        cell(activity, grid, viewType).findViewById(R.id.item_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started activity is a chooser limited to the app, sending the photo through the app's provider. */
    private void assertPhotoSentTo(String packageName, File picture) throws Exception {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(packageName, send.getPackage());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void unpaidTheLinkAndDepthCellsShowTheSubscribeOfferWhoseButtonOpensThePremiumScreen() throws Exception {
        BasicPhoto photo = pair();
        File beside = FileUtils.getDepthFileBesideOriginal(new File(photo.getRgbPath()));
        PreviewActivity activity = openSheet(photo);
        assertEquals(View.VISIBLE, cell(activity, R.id.vg_share_more, 7).findViewById(R.id.im_badge_pill).getVisibility());
        assertEquals(View.VISIBLE, cell(activity, R.id.vg_share_more, 6).findViewById(R.id.im_badge_pill).getVisibility());
        shadowOf(app).clearNextStartedActivities();

        // The 3D link: the sheet gives way to the subscribe offer, and no link is sent.
        choose(activity, R.id.vg_share_more, 7);
        assertEquals(View.VISIBLE, activity.mPremiumSubscribeView.getVisibility());
        assertNull(activity.sceneView);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The offer closed and the sheet opened again: the depth map shows the offer, and nothing is written.
        activity.mPremiumSubscribeView.findViewById(R.id.premium_subscribe_close_btn).performClick();
        Thread.sleep(1100); // the picker's item takes one tap a second
        pickerItem(activity.mSimpleFlowPicker, 5).performClick();
        waitFor(() -> sheetShows(activity));
        choose(activity, R.id.vg_share_more, 6);
        waitFor(beside::exists, 2000, 5);
        assertFalse(beside.exists());
        assertEquals(View.VISIBLE, activity.mPremiumSubscribeView.getVisibility());
        PreviewScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screens/PreviewSubscribeOffer.png"));

        // Subscribe opens the subscriptions screen, the user still free.
        activity.mPremiumSubscribeView.findViewById(R.id.premium_subscribe_btn).performClick();
        ShadowActivity.IntentForResult premium = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PremiumActivity.class.getName(), premium.intent.getComponent().getClassName());
        assertEquals(PreviewActivity.REQUEST_PREMIUM, premium.requestCode);
        PremiumActivity screen = Robolectric.buildActivity(PremiumActivity.class, premium.intent).setup().get();
        assertEquals(screen.getString(R.string.premium_status_free),
                ((TextView) screen.findViewById(R.id.premium_status)).getText().toString());
        assertFalse(activity.isPremiumUser());
    }

    @Test
    public void theWallpaperCellShowsTheSubscribeOfferUnpaidAndSetsTheWallpaperAfterAReward() throws Exception {
        PreviewActivity activity = openSheet(pair());
        assertEquals(View.VISIBLE, cell(activity, R.id.vg_share_more, 9).findViewById(R.id.im_badge_pill).getVisibility());
        PreviewScreen.screenshot(activity.sceneView.getDialog().getWindow().getDecorView(), new File("target/screens/PreviewShareSheet.png"));
        shadowOf(app).clearNextStartedActivities();

        // Unpaid: the sheet gives way to the subscribe offer, and no wallpaper is set.
        choose(activity, R.id.vg_share_more, 9);
        assertEquals(View.VISIBLE, activity.mPremiumSubscribeView.getVisibility());
        assertNull(activity.sceneView);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", MmkvStore.getDefaultStore().getString("key_wallpaper_image", ""));

        // After a reward the cell hands the shown photo to the live wallpaper service.
        activity.mPremiumSubscribeView.findViewById(R.id.premium_subscribe_close_btn).performClick();
        unlockByReward(activity);
        Thread.sleep(1100); // the picker's item takes one tap a second
        choose(openSheet(activity), R.id.vg_share_more, 9);
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(LucidPixWallpaperService.class.getName(), ((ComponentName) picker
                .getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)).getClassName());
        File image = new File(MmkvStore.getDefaultStore().getString("key_wallpaper_image", ""));
        File depth = new File(MmkvStore.getDefaultStore().getString("key_wallpaper_depth", ""));
        assertArrayEquals(Files.readAllBytes(new File(activity.getCurrentPhoto().getRgbPath()).toPath()), Files.readAllBytes(image.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(activity.getCurrentPhoto().getDepthPath()).toPath()), Files.readAllBytes(depth.toPath()));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("NextSheet") == null);
        assertNull("the sheet closed", activity.getSupportFragmentManager().findFragmentByTag("NextSheet"));
    }

    @Test
    public void depthSavedFromTheEditorsFormLiesBesideTheOriginalAndAWebLinkStillWorks() throws Exception {
        installShareTarget(app, new ComponentName("com.example.messenger", "com.example.messenger.ShareActivity"), "text/*");
        CommunityApi.useApi(LucidApiServer.start());
        CommunityApi.signIn();
        try {
            // The editor opens the preview on a face: the face step shows a temporary colour + depth pair.
            BasicPhoto photo = PreviewEffectsTest.pair(480, 640, true);
            File beside = FileUtils.getDepthFileBesideOriginal(new File(photo.getRgbPath()));
            PreviewActivity.launchWithOptions(app, photo, false, null, 0, 0.5f, "true");
            PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            waitForAsset(activity, () -> !activity.photo.getRgbPath().equals(photo.getRgbPath())
                    && !activity.sceneFragment.isProgressShowing() && activity.mSimpleFlowPicker.getChildCount() > 0);
            File shown = new File(activity.getCurrentPhoto().getDepthPath());
            byte[] shownBytes = Files.readAllBytes(shown.toPath());
            openSheet(activity);
            unlockByReward(activity);

            choose(activity, R.id.vg_share_more, 6);
            waitFor(() -> beside.exists());

            // The shown depth lies beside the picture the editor opened, and stays where the screen reads it.
            assertArrayEquals(shownBytes, Files.readAllBytes(beside.toPath()));
            assertTrue(shown.isFile());
            assertEquals(app.getString(R.string.preview_depth_saved), ShadowToast.getTextOfLatestToast());

            // A web link afterwards goes out through a chooser.
            shadowOf(app).clearNextStartedActivities();
            Thread.sleep(1100); // the cell takes one tap a second
            choose(activity, R.id.vg_share_more, 7);
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith(LucidApiServer.getBaseUrl()));
        } finally {
            LucidApiServer.stop();
        }
    }

    @Test
    public void anAppChosenInTheSheetOrInTheShareToRowGetsTheCommunityPostsPicture() throws Exception {
        // The device has a messaging app that takes pictures.
        installShareTarget(app, new ComponentName("org.example.chat", "org.example.chat.ShareActivity"), "image/*");
        // A community post as the feed opens it: its picture and depth as Glide's downloads leave them in the cache.
        File glide = new File(app.getCacheDir(), "image_manager_disk_cache");
        BasicPhoto photo = PreviewScreen.save(PreviewScreen.picture(400, 300), PreviewScreen.picture(400, 300), f -> new File(glide, "d1.0"));
        File picture = new File(glide, "p1.0");
        assertTrue(new File(photo.getRgbPath()).renameTo(picture));
        PreviewActivity activity = openSheet(Robolectric.buildActivity(PreviewActivity.class, new Intent(app, PreviewActivity.class)
                .putExtra(PreviewActivity.EXTRA_PHOTO, new BasicPhoto(picture.getPath(), photo.getDepthPath(), 1L))
                .putExtra(PreviewActivity.EXTRA_SOURCE, 9)).setup().get());
        shadowOf(app).clearNextStartedActivities();

        choose(activity, R.id.split_vg_share_to, Integer.MAX_VALUE);

        assertPhotoSentTo("org.example.chat", picture);

        // The sheet closed, the bottom panel's "Share to" row lists the app, and a tap on it sends the photo too.
        activity.sceneView.getDialog().cancel();
        waitFor(() -> activity.mShareIMPicker.getChildCount() > 0);
        assertTrue(activity.mShareIMPicker.getAdapter() instanceof GridOptionAdapter);
        assertEquals(1, activity.mShareIMPicker.getAdapter().getItemCount());
        PreviewScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screens/PreviewShareToRow.png"));
        activity.mShareIMPicker.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertPhotoSentTo("org.example.chat", picture);
    }

    private static LPDialog lastLPDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof LPDialog) {
                return (LPDialog) shown.get(i);
            }
        }
        return null;
    }

    @Test
    public void theGalleryCellOpensTheSubmitFormWithThePhotoWhichPostsIt() throws Exception {
        CommunityApi.start("{\"users\":[],\"posts\":[]}");
        try {
            PreviewActivity activity = openSheet(pair());
            shadowOf(app).clearNextStartedActivities();
            choose(activity, R.id.vg_share_more, 1);
            Intent submit = shadowOf(app).getNextStartedActivity();
            assertEquals(Share2GalleryActivity.class.getName(), submit.getComponent().getClassName());
            assertEquals(activity.getCurrentPhoto().getRevisedRgbPath(), submit.getStringExtra("key_image_color_path"));
            assertEquals(activity.getCurrentPhoto().getDepthPath(), submit.getStringExtra("key_image_depth_path"));

            // The form from that intent shows the photo; a titled post reaches the API.
            Share2GalleryActivity form = Robolectric.buildActivity(Share2GalleryActivity.class, submit).setup().get();
            waitFor(() -> form.findViewById(R.id.block_input).getVisibility() == View.VISIBLE);
            CustomEditText title = form.findViewById(R.id.post_name);
            title.setText("my first 3D photo");
            title.onEditorAction(EditorInfo.IME_ACTION_DONE);
            waitFor(() -> form.findViewById(R.id.submit).isEnabled());
            PreviewScreen.screenshot(form.getWindow().getDecorView(), new File("target/screens/PreviewSubmitForm.png"));
            form.findViewById(R.id.submit).performClick();
            // The preview behind may show its own progress, so the form's dialogs are found by type.
            waitFor(() -> lastLPDialog() != null);
            LPDialog confirm = lastLPDialog();
            confirm.findViewById(R.id.dialog_positive_button).performClick();
            waitFor(() -> lastLPDialog() != confirm);
            assertEquals(form.getString(R.string.submit_succeed_title), lastLPDialog().titleText);
            assertTrue(Share2GalleryActivityTest.feedPages().stream().anyMatch(post -> "my first 3D photo".equals(post.getSubtitle())));
        } finally {
            CommunityApi.stop();
        }
    }

    @Test
    public void anAppChosenForAPhotoTheEditorConvertedAndUploadedRecordsItsChannelOnThePost() throws Exception {
        ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.ShareActivity");
        installShareTarget(app, chat, "image/*");
        // A user who agreed to uploads converts a picture of a face in the editor.
        String me = CommunityApi.signIn();
        CommunityApi.start("{\"posts\":[]}");
        new SharedPrefsAppPreferences(app).markCloudUploadAgreed();
        ExecutorService executor = UploadImageApiWorkerTest.useWorkManager(app);
        RepositoryFactory.getInstance(app).setDepthRepository(null); // a first start: no depth model bound yet
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)
                .putExtra(EditActivity.EXTRA_SOURCE, 7)
                .putExtra(EditActivity.EXTRA_IMG_PATH, PreviewEffectsTest.pair(480, 640, true).getRgbPath())).setup().get();
        CommunityApi.tapDownloadDialog(editor, R.id.dialog_positive_button);
        waitFor(() -> RepositoryFactory.getInstance(app).getDepthRepository() != null);
        PhotoLayout picture = editor.findViewById(R.id.photo_layout);
        waitFor(() -> picture.getImageView().getDrawable() != null);
        editor.findViewById(R.id.convert_btn).performClick();
        Intent[] opened = {null};
        waitFor(() -> {
            Intent next = shadowOf(editor).getNextStartedActivity();
            opened[0] = next != null && PreviewActivity.class.getName().equals(next.getComponent().getClassName()) ? next : opened[0];
            return opened[0] != null;
        });

        // The app uploads the converted photo; its preview, opened by the editor, shows the face step's pair.
        JsonArray[] posts = {null};
        waitFor(() -> {
            try {
                posts[0] = CommunityApi.call("gallery", me, "\"page\":1").getAsJsonArray("posts");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return posts[0].size() > 0;
        });
        assertEquals(1, posts[0].size());
        String uploadId = posts[0].get(0).getAsJsonObject().get("id").getAsString();
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, opened[0]).setup().get();
        String openedPicture = ((IPhoto) opened[0].getParcelableExtra(PreviewActivity.EXTRA_PHOTO)).getRgbPath();
        waitForAsset(activity, () -> !activity.photo.getRgbPath().equals(openedPicture)
                && !activity.sceneFragment.isProgressShowing() && activity.mSimpleFlowPicker.getChildCount() > 0);
        openSheet(activity);
        shadowOf(app).clearNextStartedActivities();

        choose(activity, R.id.split_vg_share_to, Integer.MAX_VALUE);

        // The system tells the chooser's sender the app picked: the background update records it on the post.
        Intent started = shadowOf(app).getNextStartedActivity();
        IntentSender picked = started.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        picked.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, chat), null, null);
        JsonObject[] post = {null};
        waitFor(() -> {
            try {
                post[0] = CommunityApi.call("post", me, "\"post_id\":\"" + uploadId + "\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !post[0].get("share_channel").isJsonNull();
        });
        assertEquals("org_example_chat", post[0].get("share_channel").getAsString());
        assertEquals("lucidpix_share_from_image", post[0].get("feature").getAsString());
        WorkManagerImpl.setDelegate(null);
        executor.shutdownNow();
        CommunityApi.stop();
    }

    @Test
    public void aVideoIsRecordedThroughTheFrameLoopAndTheScreenIsTold() throws Exception {
        // The device: a back camera with a 480p camcorder profile.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2_000_000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1));
        PreviewActivity activity = openSheet(pair());
        surfaceArrives(activity.sceneFragment.viewer.getSurfaceView(), 1080, 810);
        ShadowToast.reset();

        choose(activity, R.id.vg_share_more, 3);

        // The recording runs on a new file in the videos folder, through the MediaRecorder.
        Object session = field(activity.sceneFragment.viewer.getClass(), activity.sceneFragment.viewer, "session");
        assertNotNull("the video session", session);
        MediaRecorder recorder = (MediaRecorder) field(session.getClass(), session, "recorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        File output = new File(shadow.getOutputPath());
        assertEquals(AppStorage.getInstance().newVideoFile().getParentFile(), output.getParentFile());
        assertTrue(output.getName().endsWith(".mp4"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.VideoSource.SURFACE, shadow.getVideoSource());
        assertEquals("480x720", shadow.getVideoWidth() + "x" + shadow.getVideoHeight()); // the profile, upright

        // A device's encoder fills the file while it records (Robolectric's MediaRecorder writes nothing).
        Files.write(output.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });

        // The frame loop runs the recording through one orbit of the camera to its end: the recorder is
        // stopped and released, and the screen is told.
        int orbit = framesUntilReleased(shadow);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertEquals(app.getString(R.string.preview_video_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(output, activity.renderedVideo);
        assertTrue("frames of the orbit: " + orbit, orbit > 10);

        // A second video films a full orbit too.
        Thread.sleep(1100); // the cell takes one tap a second
        choose(activity, R.id.vg_share_more, 3);
        Object second = field(activity.sceneFragment.viewer.getClass(), activity.sceneFragment.viewer, "session");
        ShadowMediaRecorder secondShadow = shadowOf((MediaRecorder) field(second.getClass(), second, "recorder"));
        assertTrue(Math.abs(framesUntilReleased(secondShadow) - orbit) <= 2);

        // Save as file still reads Save, is enabled, and saves the 3D photo.
        activity.dismissNextSheet();
        View saveCell = cell(openSheet(activity), R.id.vg_share_more, 5);
        assertEquals(app.getString(R.string.preview_save_btn_text),
                ((TextView) saveCell.findViewById(R.id.share_option_name)).getText().toString());
        assertTrue(saveCell.isEnabled());
        saveCell.findViewById(R.id.item_container).performClick();
        waitFor(() -> activity.savedPhoto != null);
        assertNotNull(activity.savedPhoto);
    }

    /** Steps the frame clock until the recorder is released and the screen was told; answers the frames it took. */
    private static int framesUntilReleased(ShadowMediaRecorder shadow) throws InterruptedException {
        int[] frames = { 0 };
        waitFor(() -> frames[0]++ >= 0 && shadow.getState() == ShadowMediaRecorder.STATE_RELEASED
                && ShadowToast.getTextOfLatestToast() != null);
        return frames[0];
    }
}
