package com.selbelor.lucidpix.ui.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.ui.preview.view.simpleflow.BaseSfMvpHolder;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.recorder.GltfRecorderTest.HolderWithSurface;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Test helper for the preview screen: the paused frame clock, colour + depth pairs in the app's
 * folders, the preview opened from its launch intent, the simple-flow picker's items, screenshots
 * and the viewer's surface.
 */
public final class PreviewScreen {

    private PreviewScreen() {
    }

    /**
     * Pauses the frame clock (the viewer's frame loop re-posts itself each vsync: frames come only as
     * the clock moves), points AppStorage at the test's application and returns it.
     */
    public static Application start() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = RuntimeEnvironment.getApplication();
        AppStorage.getInstance().context = app;
        // FileProvider keeps each authority's folders in a static map; each test's app has new ones.
        try {
            ((Map<?, ?>) field(FileProvider.class, null, "sCache")).clear();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return app;
    }

    /** Steps the main looper until the condition holds, for twenty seconds at the most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 20000, 5);
    }

    /**
     * Steps the main looper until the condition holds or the time is up. Each step is one vsync, so
     * the frame loop cannot keep the looper busy and layout passes complete between messages.
     */
    public static void waitFor(BooleanSupplier done, long timeoutMillis, long sleepMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(sleepMillis);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A picture whose colour changes across it. */
    public static Bitmap picture(int width, int height) {
        Bitmap rgb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rgb.setPixel(x, y, Color.rgb(x * 255 / width, 120, y * 255 / height));
            }
        }
        return rgb;
    }

    /** A 400x300 picture in the images folder and its depth map beside it (near left, far right). */
    public static BasicPhoto pair() {
        return pair(FileUtils::getSiblingDepthFile);
    }

    /** A 400x300 picture in the images folder and its depth map (near left, far right) where depthFileOf puts it. */
    public static BasicPhoto pair(UnaryOperator<File> depthFileOf) {
        Bitmap depth = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                int d = x < 200 ? 210 : 70;
                depth.setPixel(x, y, Color.rgb(d, d, d));
            }
        }
        return save(picture(400, 300), depth, depthFileOf);
    }

    /** Saves the picture as a new file in the images folder and its depth map where depthFileOf puts it. */
    public static BasicPhoto save(Bitmap rgb, Bitmap depth, UnaryOperator<File> depthFileOf) {
        File rgbFile = AppStorage.getInstance().newImageFile();
        File depthFile = depthFileOf.apply(rgbFile);
        BitmapUtils.saveBitmap(rgb, rgbFile);
        BitmapUtils.saveBitmap(depth, depthFile);
        return new BasicPhoto(rgbFile.getAbsolutePath(), depthFile.getAbsolutePath(), System.currentTimeMillis());
    }

    /** Puts an app on the device whose activity takes ACTION_SEND of this MIME type. */
    public static void installShareTarget(Application app, ComponentName activity, String mimeType)
            throws IntentFilter.MalformedMimeTypeException {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The intent the preview is started with for the photo, from a caller activity. */
    public static Intent launchIntent(BasicPhoto photo) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PreviewActivity.launch(caller, photo, 4);
        return shadowOf(caller).getNextStartedActivityForResult().intent;
    }

    /** The preview opened from its intent for the photo, run until its viewer has the asset and alsoDone holds. */
    public static ActivityController<PreviewActivity> open(BasicPhoto photo, Predicate<PreviewActivity> alsoDone)
            throws InterruptedException {
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, launchIntent(photo)).setup();
        PreviewActivity activity = controller.get();
        waitForAsset(activity, () -> alsoDone.test(activity));
        return controller;
    }

    /** Steps the main looper until the viewer has its asset and alsoDone holds. */
    public static void waitForAsset(PreviewActivity activity, BooleanSupplier alsoDone) throws InterruptedException {
        waitFor(() -> activity.sceneFragment.getGltfAsset() != null && alsoDone.getAsBoolean());
    }

    /** A referral reward of the signed-in user, taken by the remove-watermark button: the screen's premium features unlock. */
    public static void unlockByReward(PreviewActivity activity) throws InterruptedException {
        Map<String, Object> reward = new HashMap<>();
        reward.put("owner_id", FirebaseAuth.getInstance().getCurrentUser().getUid());
        reward.put("type", "remove_watermark");
        reward.put("consumed", false);
        FirebaseFirestore.getInstance().collection("reward").document().set(reward);
        activity.mPremiumBottomView.findViewById(R.id.rm_watermark).performClick();
        waitFor(activity::isPremiumUser);
    }

    public static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The simple-flow picker's item of this action type (1 filter, 5 next, 6 bokeh), once laid out. */
    public static View pickerItem(RecyclerView picker, int type) throws Exception {
        for (int i = 0; i < picker.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = picker.getChildViewHolder(picker.getChildAt(i));
            if (holder instanceof BaseSfMvpHolder && (Integer) field(BaseSfMvpHolder.class, holder, "itemType") == type) {
                return (View) field(BaseSfMvpHolder.class, holder, "vhLayoutItem");
            }
        }
        return null;
    }

    /** Draws the window's decor view (1080x1920 if not laid out) into the PNG file. */
    public static void screenshot(View decor, File png) throws Exception {
        int w = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** What the system does when the viewer's SurfaceView gets its surface (Robolectric gives it none). */
    public static void surfaceArrives(SurfaceView view, int width, int height) {
        SurfaceHolder holder = new HolderWithSurface(new Surface(new SurfaceTexture(0)), width, height);
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, width, height);
        }
    }
}
