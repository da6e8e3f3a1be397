/*
 * Starts EditActivity in Robolectric from an intent carrying a source mode and, in some tests, an
 * image path. It then runs the main looper until the screen starts PreviewActivity or shows its
 * error toast or no-face panel, and checks the colour and depth files handed to the preview.
 * makePicture and makeFacelessPicture write JPEGs into the app's files directory, and awaitPreview
 * and nextPreview search the started-activity queue for the preview. setUp leaves no depth model
 * bound, and tearDown stops the API server and clears its properties. makePicture and awaitPreview
 * are package-visible, so LabelModeTest reuses them.
 */
package com.selbelor.lucidpix.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.network.FileDownloaderImpl;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.repository.localmask.BuiltInMaskRepository;
import com.selbelor.lucidpix.data.repository.localmask.LocalMaskRepository;
import com.selbelor.lucidpix.data.repository.localmask.ResourceMaskRepository;
import com.selbelor.lucidpix.data.repository.mask.MaskRepositoryImpl;
import com.selbelor.lucidpix.data.repository.remotemask.RemoteFrameGroupRepository;
import com.selbelor.lucidpix.data.repository.remotemask.RemoteMaskRepository;
import com.selbelor.lucidpix.model.mask.DownloadableMask;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.ui.preview.PreviewActivity;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.api.LucidApiServer;

/**
 * The photo-picker mode of the conversion screen: a picture picked in the image picker becomes a
 * colour file and a depth file, and the pair opens in the preview. The batch mode refuses a
 * picture without a face; the frame mode pairs the picture with a downloaded frame's depth.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    @Before
    public void setUp() {
        // Signs in anonymously so the screen starts with a Firebase user.
        FirebaseAuth.getInstance().signInAnonymously();
        // Each test starts as a first start: no depth model is bound yet.
        RepositoryFactory.getInstance(RuntimeEnvironment.getApplication()).setDepthRepository(null);
    }

    @After
    public void tearDown() {
        // Stops the API server and clears the seed and database-file properties so later tests
        // start without them.
        LucidApiServer.stop();
        System.clearProperty("lucidpix.api.seed");
        System.clearProperty("lucidpix.database.file");
    }

    static File makePicture() throws Exception {
        // A 300 × 400 picture: a blue background of rgb(40, 120, 200) with a yellow circle of
        // radius 80 at the centre (150, 200), so the centre pixel is yellow, with red 255 and blue
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 120, 200));
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(150, 200, 80, paint);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality 95 keeps the colours close, so the centre pixel stays well past the
            // thresholds checked later.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    @Test
    public void pickedPictureBecomesColourAndDepthPairInPreview() throws Exception {
        File picture = makePicture();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra(EditActivity.EXTRA_SOURCE, 7);
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Puts a depth model in place through CommunityApi, since setUp left none bound.
        CommunityApi.downloadDepthModel(activity);

        // Without a picture the screen opens the image picker; it answers with the picture.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertNotNull(picker);
        ArrayList<Image> images = new ArrayList<>();
        // The picker's answer carries the picture under the ImagePickerImages extra as an Image
        // with an id, a name and an absolute path.
        images.add(new Image(1L, picture.getName(), picture.getAbsolutePath()));
        shadow.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("ImagePickerImages", images));

        // A picked picture waits for a tap on the convert button once it is shown.
        PhotoEditFragment fragment = (PhotoEditFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // Polls up to 200 times at 50 ms, about ten seconds, until the picked picture is shown.
        for (int i = 0; i < 200 && fragment.mPhotoLayout.getImageView().getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        fragment.mConvertBtn.performClick();

        Intent preview = awaitPreview(shadow);
        // The preview receives the same mode the screen was started with.
        assertEquals(7, preview.getIntExtra("extra_edit_mode", -1));
        IPhoto photo = preview.getParcelableExtra("extra_photo");
        assertNotNull(photo);
        // Two separate files that decode to pictures of the same width and height.
        assertNotEquals(photo.getRgbPath(), photo.getDepthPath());
        Bitmap colour = BitmapFactory.decodeFile(photo.getRgbPath());
        Bitmap depth = BitmapFactory.decodeFile(photo.getDepthPath());
        assertNotNull(colour);
        assertNotNull(depth);
        assertEquals(colour.getWidth(), depth.getWidth());
        assertEquals(colour.getHeight(), depth.getHeight());
        // The colour file is the picked picture as shown; the depth map is grey.
        int c = colour.getPixel(colour.getWidth() / 2, colour.getHeight() / 2);
        // The centre lands on the yellow circle: red over 150 and blue under 120 hold for yellow
        // but not for the background's (40, 120, 200).
        assertTrue(Color.red(c) > 150 && Color.blue(c) < 120);
        int d = depth.getPixel(depth.getWidth() / 2, depth.getHeight() / 2);
        // Grey means nearly equal channels, and a red-to-blue gap under 8 allows for small
        // rounding in the stored file.
        assertTrue(Math.abs(Color.red(d) - Color.blue(d)) < 8);
    }

    @Test
    public void cancelledDownloadLeavesNoModelAndTheConvertEndsInItsErrorMessage() throws Exception {
        File picture = makePicture();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra(EditActivity.EXTRA_SOURCE, 7)
                .putExtra(EditActivity.EXTRA_IMG_PATH, picture.getAbsolutePath());
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, start).setup().get();
        // Declines the model download with the dialog's negative button, which leaves no depth
        // repository bound.
        CommunityApi.tapDownloadDialog(activity, R.id.dialog_negative_button);
        assertNull(RepositoryFactory.getInstance(activity).getDepthRepository());

        PhotoEditFragment fragment = (PhotoEditFragment) activity.getSupportFragmentManager().getFragments().get(0);
        for (int i = 0; i < 200 && fragment.mPhotoLayout.getImageView().getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        fragment.mConvertBtn.performClick();
        String error = activity.getString(R.string.error_generate_preview);
        // Without a model the conversion fails with the error toast, and await polls until that is
        // the latest toast.
        CommunityApi.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // nextPreview returns null when the queue of started activities holds no preview.
        assertNull("a preview opened without depth", nextPreview(shadowOf(activity)));
    }

    /** A plain blue picture: nothing skin-toned, so no face. */
    private static File makeFacelessPicture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(20, 40, 220));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "faceless.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Runs the main looper until the screen starts PreviewActivity; fails after thirty seconds. */
    static Intent awaitPreview(ShadowActivity shadow) throws InterruptedException {
        Intent preview = null;
        // Makes up to 600 passes of 50 ms, and each pass runs the main looper and then drains the
        // started-activity queue.
        for (int i = 0; i < 600 && preview == null; i++) {
            ShadowLooper.idleMainLooper();
            preview = nextPreview(shadow);
            Thread.sleep(50);
        }
        assertNotNull("no preview opened", preview);
        return preview;
    }

    private static Intent nextPreview(ShadowActivity shadow) {
        Intent next;
        // Takes started intents one at a time and drops those for other screens, so each call uses
        // up what it has seen. It returns null once the queue is empty.
        while ((next = shadow.getNextStartedActivity()) != null) {
            if (next.getComponent() != null
                    && PreviewActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void batchModeStopsAtNoFaceForAPictureWithoutAFace() throws Exception {
        File picture = makeFacelessPicture();
        // Source 15 is the batch mode the test name refers to, and the picture is passed by path,
        // so no picker opens.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra(EditActivity.EXTRA_SOURCE, 15)
                .putExtra(EditActivity.EXTRA_IMG_PATH, picture.getAbsolutePath());
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        PhotoEditFragment fragment = (PhotoEditFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The no-face panel stays hidden until the face check has run.
        assertEquals(View.GONE, fragment.mNoFaceLayout.getVisibility());

        // Batch mode converts on its own once the picture is shown, after the face check.
        for (int i = 0; i < 400 && fragment.mNoFaceLayout.getVisibility() != View.VISIBLE; i++) {
            // Each pass moves the main looper's clock forward 50 ms and also sleeps 50 ms of real
            // time, for at most 400 passes.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, fragment.mNoFaceLayout.getVisibility());
        // Without a face, the convert button is hidden and the screen stays open rather than
        // finishing.
        assertEquals(View.GONE, fragment.mConvertBtn.getVisibility());
        assertFalse(activity.isFinishing());
        // About one more second of looper passes, so a preview started late would still be caught
        // by the check below.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNull("a preview opened without a face", nextPreview(shadow));

        // Saves the screen, with the no-face panel showing, as a PNG under target/screens.
        PreviewScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screens/EditActivity.png"));
    }

    @Test
    public void frameModePairsThePictureWithADownloadedFrame() throws Exception {
        // The file server holds the frame; the Realtime Database lists it.
        File serverFiles = Files.createTempDirectory("frames").toFile();
        // The frame and depth pictures are 300 × 400 like the picture, and the thumbnail is 60 ×
        // 80. The frame is all blue so it can be told apart from the picture's yellow centre.
        CommunityApi.writePng(new File(serverFiles, "snowman_frame.png"), Color.BLUE, 300, 400);
        CommunityApi.writePng(new File(serverFiles, "snowman_thumb.png"), Color.GREEN, 60, 80);
        CommunityApi.writePng(new File(serverFiles, "snowman_depth.png"), Color.GRAY, 300, 400);
        // serveFiles returns the server's base URL, and the database entry under Release points
        // thumb, frame and depth at the served files.
        String files = CommunityApi.serveFiles(serverFiles) + "files/";
        CommunityApi.useDatabase(serverFiles, "{\"Release\":{\"snowman\":{\"thumb\":\"" + files
                + "snowman_thumb.png\",\"frame\":\"" + files + "snowman_frame.png\",\"depth\":\"" + files
                + "snowman_depth.png\",\"framelayer\":2,\"timestamp\":1500000000000,\"premium\":false}}}");

        File picture = makePicture();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra(EditActivity.EXTRA_SOURCE, 3)
                .putExtra(EditActivity.EXTRA_IMG_PATH, picture.getAbsolutePath());
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        PhotoEditFragment fragment = (PhotoEditFragment) activity.getSupportFragmentManager().getFragments().get(0);
        for (int i = 0; i < 200 && fragment.mPhotoLayout.getImageView().getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        // The frame is downloaded into the app's frame storage, then picked in the frame picker.
        File maskDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "masks");
        // This repository keeps downloaded frames under files/masks, the same folder the
        // assertions below read from.
        MaskRepositoryImpl masks = new MaskRepositoryImpl(new ResourceMaskRepository(), new RemoteMaskRepository(),
                new LocalMaskRepository(maskDir), new FileDownloaderImpl(RuntimeEnvironment.getApplication()),
                maskDir, new BuiltInMaskRepository(), new RemoteFrameGroupRepository());
        List<String> names = new ArrayList<>();
        DownloadableMask remote = null;
        // await collects the emitted values, and the first emission is the list of masks. If
        // snowman is missing, the collected names become the failure message.
        for (Mask<?> mask : CommunityApi.await(masks.loadMasks()).get(0)) {
            names.add(mask.getName());
            if (mask.getName().equals("snowman")) {
                remote = (DownloadableMask) mask;
            }
        }
        assertNotNull(names.toString(), remote);
        List<Integer> progress = CommunityApi.await(masks.downloadMask(remote));
        // The last progress value reported is 100, so the download ran to completion.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        Mask<?> stored = CommunityApi.await(masks.getMask("snowman")).get(0);
        File frame = new File(RuntimeEnvironment.getApplication().getFilesDir(), "masks/snowman/frame.png");
        // The stored mask's source is the frame file inside masks/snowman.
        assertEquals(frame.getAbsolutePath(), stored.getSource());
        // Selects the frame through the picker's callback, as a tap on it would, and then taps
        // generate.
        fragment.frameHolder.mGroupPicker.callback.onMaskItemSelected(stored, 0);
        fragment.frameHolder.mGenerateBtn.performClick();

        Intent preview = awaitPreview(shadow);
        assertEquals(3, preview.getIntExtra("extra_edit_mode", -1));
        IPhoto photo = preview.getParcelableExtra("extra_photo");
        assertNotNull(photo);
        // The depth file is the downloaded frame's depth picture, the colour file the picture as shown.
        File frameDepth = new File(frame.getParentFile(), "depth.png");
        // The depth file is depth.png, next to frame.png in the same folder.
        assertEquals(frameDepth.getAbsolutePath(), photo.getDepthPath());
        String shown = photo.getRgbPath();
        assertNotEquals(frame.getAbsolutePath(), shown);
        Bitmap snapshot = BitmapFactory.decodeFile(shown);
        assertNotNull(snapshot);
        int c = snapshot.getPixel(snapshot.getWidth() / 2, snapshot.getHeight() / 2);
        // The yellow centre (red over 150, blue under 120) shows that the colour file is the
        // picture and not the all-blue frame. The pixel's hex value serves as the failure message.
        assertTrue(Integer.toHexString(c), Color.red(c) > 150 && Color.blue(c) < 120);
    }
}
