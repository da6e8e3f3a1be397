package com.selbelor.lucidpix.ui.preview;

import static com.selbelor.lucidpix.ui.preview.PreviewScreen.field;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.installShareTarget;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.open;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.pickerItem;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.surfaceArrives;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;

import com.google.gson.JsonObject;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.utils.worker.api.UploadImageApiWorkerTest;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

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
        PreviewActivity activity = open(photo, preview -> preview.mSimpleFlowPicker.getChildCount() > 0).get();
        assertNotNull(activity.sceneFragment.getGltfAsset());
        View next = pickerItem(activity.mSimpleFlowPicker, 5);
        assertNotNull("the picker's next item", next);
        next.performClick();
        waitFor(() -> activity.sceneView != null && activity.sceneView.isShowing());
        assertTrue("the share sheet shows", activity.sceneView != null && activity.sceneView.isShowing());
        return activity;
    }

    /** Clicks the sheet cell of this view type (an action type, or Integer.MAX_VALUE for an app). */
    private static void choose(PreviewActivity activity, int grid, int viewType) throws Exception {
        RecyclerView list = activity.sceneView.findViewById(grid);
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder.getItemViewType() == viewType) {
                holder.itemView.findViewById(R.id.item_container).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no sheet cell of type " + viewType);
    }

    @Test
    public void savingTheDepthMapPutsItBesideTheOriginal() throws Exception {
        BasicPhoto photo = pair();
        File beside = FileUtils.getDepthFileBesideOriginal(new File(photo.getRgbPath()));
        assertFalse(beside.exists());
        PreviewActivity activity = openSheet(photo);
        // The depth on screen (the face step's output) is the one that is saved.
        byte[] shown = Files.readAllBytes(new File(activity.getCurrentPhoto().getDepthPath()).toPath());

        choose(activity, R.id.vg_share_more, 6);
        waitFor(() -> beside.exists());

        assertArrayEquals(shown, Files.readAllBytes(beside.toPath()));
        assertEquals(app.getString(R.string.preview_depth_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAppChosenInTheSheetGetsThePhoto() throws Exception {
        // The device has a messaging app that takes pictures.
        ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.ShareActivity");
        installShareTarget(app, chat, "image/*");
        BasicPhoto photo = pair();
        // The photo was uploaded under its base name by the user, who agreed to uploads.
        String me = CommunityApi.signIn();
        String uploadId = FileUtils.getBaseName(photo.getRgbPath());
        CommunityApi.start("{\"posts\":[{\"id\":\"" + uploadId + "\",\"user_id\":\"" + me + "\"}]}");
        new SharedPrefsAppPreferences(app).markCloudUploadAgreed();
        ExecutorService executor = UploadImageApiWorkerTest.useWorkManager(app);
        PreviewActivity activity = openSheet(photo);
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
        assertNotNull(stream);
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(new File(photo.getRgbPath()).toPath()), in.readAllBytes());
        }

        // The system tells the chooser's sender the app picked: the background update records it on the post.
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

        // The frame loop runs the recording to its end: the recorder is stopped and released, and the
        // screen is told. Under Robolectric the MediaRecorder writes no bytes, so no file stands at
        // the output path and onRenderFinished answers "try again" (a device's file: "Video saved").
        waitFor(() -> shadow.getState() == ShadowMediaRecorder.STATE_RELEASED && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertEquals(app.getString(output.exists() ? R.string.preview_video_saved : R.string.error_try_again),
                ShadowToast.getTextOfLatestToast());
        assertEquals(output.exists() ? output : null, activity.renderedVideo);
    }
}
