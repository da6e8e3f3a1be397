package com.selbelor.lucidpix.ui.preview;

import static com.selbelor.lucidpix.ui.preview.PreviewScreen.field;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.installShareTarget;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.open;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.pickerItem;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.surfaceArrives;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.waitFor;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.waitForAsset;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import stubserver.api.LucidApiServer;

/**
 * The preview's share sheet, opened from the picker's "next" item: each option a user picks in it
 * ends in its result (depth map beside the original, a send to the chosen app, a rendered video).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewShareSheetTest {

    private Application app;

    @Before
    public void setUp() {
        app = PreviewScreen.start();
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
        waitFor(() -> activity.sceneView != null && activity.sceneView.isShowing());
        assertTrue("the share sheet shows", activity.sceneView != null && activity.sceneView.isShowing());
        return activity;
    }

    /** The sheet cell of this view type (an action type, or Integer.MAX_VALUE for an app) in the grid. */
    private static View sheetCell(PreviewActivity activity, int grid, int viewType) throws Exception {
        RecyclerView list = activity.sceneView.findViewById(grid);
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder.getItemViewType() == viewType) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no sheet cell of type " + viewType);
    }

    /** Clicks the sheet cell of this view type (an action type, or Integer.MAX_VALUE for an app). */
    private static void choose(PreviewActivity activity, int grid, int viewType) throws Exception {
        sheetCell(activity, grid, viewType).findViewById(R.id.item_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
    public void anAppChosenInTheSheetGetsTheCommunityPostsPicture() throws Exception {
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

        // A chooser limited to that app, wrapping the send of the photo (read back through the app's provider).
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("org.example.chat", send.getPackage());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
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
        View saveCell = sheetCell(openSheet(activity), R.id.vg_share_more, 5);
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
