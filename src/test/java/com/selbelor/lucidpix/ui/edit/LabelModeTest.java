/*
 * Follows the path from the conversion notification to an uploaded post. The label flag is set
 * through CommunityApi's Remote Config values, with a signed-in user who agreed to uploads and
 * with WorkManager running on a test executor. The test sends the notification, opens the edit
 * screen from the notification's last intent and picks the second label in the questionnaire
 * dialog. It then checks the preview's extras and the title of the uploaded post. tearDown resets
 * Remote Config and the WorkManager delegate, then stops the executor and the server.
 */
package com.selbelor.lucidpix.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.work.impl.WorkManagerImpl;

import com.google.gson.JsonArray;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;
import com.selbelor.lucidpix.utils.worker.Convert3dNotifier;
import com.selbelor.lucidpix.utils.worker.api.UploadImageApiWorkerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The label mode the new-photo notification opens: with Remote Config's label_3dmode_dialog on,
 * Convert asks for the photo's label and converts the photo with the label picked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class LabelModeTest {

    /**
     * Set by useWorkManager during the test and shut down in tearDown.
     */
    private ExecutorService executor;

    @After
    public void tearDown() throws Exception {
        CommunityApi.useRemoteConfig(null);
        WorkManagerImpl.setDelegate(null);
        executor.shutdownNow();
        CommunityApi.stop();
    }

    @Test
    public void pickedLabelConvertsThePhotoFromTheNotification() throws Exception {
        CommunityApi.useRemoteConfig("{\"label_3dmode_dialog\":true}");
        // A user who agreed to uploads.
        String me = CommunityApi.signIn();
        CommunityApi.start("{\"posts\":[]}");
        // Records the user's agreement to cloud uploads in shared preferences, which lets the
        // converted photo be uploaded.
        new SharedPrefsAppPreferences(RuntimeEnvironment.getApplication()).markCloudUploadAgreed();
        executor = UploadImageApiWorkerTest.useWorkManager(RuntimeEnvironment.getApplication());
        // No depth model is bound at the start, and downloadDepthModel binds one once the screen
        // is up.
        RepositoryFactory.getInstance(RuntimeEnvironment.getApplication()).setDepthRepository(null);
        File picture = EditActivityTest.makePicture();
        // The notifier loads the photo's icon synchronously, so it runs off the main thread.
        CompletableFuture<Boolean> sent = CompletableFuture.supplyAsync(
                () -> new Convert3dNotifier(0).sendConvertNotification(picture.getAbsolutePath()));
        // Polls until the background call is done, and its result has to be true.
        CommunityApi.await(sent::isDone);
        assertTrue(sent.get());
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Reads the intent saved in the content PendingIntent of the notification posted under id
        // 3, whose extra_next_intents list holds the intents to start.
        Intent tap = shadowOf(shadowOf(manager).getNotification(3).contentIntent).getSavedIntent();
        List<Intent> next = tap.getParcelableArrayListExtra("extra_next_intents");

        // The last intent of that list opens the edit screen with the photo.
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, next.get(next.size() - 1)).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        CommunityApi.downloadDepthModel(activity);
        // Opened with the photo's path, the screen taps Convert itself once the photo is shown.
        PhotoEditFragment fragment = (PhotoEditFragment) activity.getSupportFragmentManager().getFragments().get(0);
        CommunityApi.await(() -> fragment.mPhotoLayout.getImageView().getDrawable() != null);
        // Moves the looper forward half a second so the label dialog appears.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        DialogFragment dialog = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("QuestionnaireDialog");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Builds each row from the adapter to read its text and to check that it has a
            // left-hand icon.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            assertNotNull(row.getCompoundDrawables()[0]);
            labels.add(row.getText().toString());
        }
        // Six labels in this order, where index 1 is Food.
        assertEquals("[Portrait, Food, Animal, Artwork, Landscape, Other]", labels.toString());
        PreviewScreen.screenshot(dialog.getDialog().getWindow().getDecorView(), new File("target/screens/EditActivity-labels.png"));

        // Clicks row 1, Food, the way a tap on that item would.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent preview = EditActivityTest.awaitPreview(shadow);
        assertEquals("Food", preview.getStringExtra("extra_group_key"));
        // The chosen label reaches the preview as extra_group_key, and this path carries edit mode
        // 11.
        assertEquals(11, preview.getIntExtra("extra_edit_mode", -1));
        IPhoto photo = preview.getParcelableExtra("extra_photo");
        assertNotNull(BitmapFactory.decodeFile(photo.getDepthPath()));
        // The upload of the converted photo is titled with the label.
        JsonArray[] posts = {new JsonArray()};
        CommunityApi.await(() -> {
            try {
                posts[0] = CommunityApi.call("gallery", me, "\"page\":1").getAsJsonArray("posts");
            } catch (Exception e) {
                // call can throw checked exceptions, which the polling lambda can't pass on, so
                // they fail the test as an AssertionError.
                throw new AssertionError(e);
            }
            // Keeps polling page 1 of the signed-in user's gallery until the upload appears there.
            return posts[0].size() > 0;
        });
        // The first post's title is the label that was picked.
        assertEquals("Food", posts[0].get(0).getAsJsonObject().get("title").getAsString());
    }
}
