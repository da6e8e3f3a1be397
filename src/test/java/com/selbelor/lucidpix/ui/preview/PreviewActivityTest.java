package com.selbelor.lucidpix.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.ui.preview.view.simpleflow.BaseSfMvpHolder;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.render.filter.DefaultFilter;
import com.selbelor.render.filter.MonochromeFilter;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The preview opened from its intent with a colour + depth pair: the viewer shows it, and the filter
 * item of the simple-flow picker changes the viewer's filter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // The viewer's frame loop re-posts itself each vsync: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        app = RuntimeEnvironment.getApplication();
        AppStorage.getInstance().context = app;
    }

    /** A 400x300 picture in the images folder and its depth map beside it (near left, far right). */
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
        // Each step is one vsync, so the frame loop cannot keep the looper busy.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = BaseSfMvpHolder.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The picker's filter item (action type 1), once laid out. */
    private static View filterItem(RecyclerView picker) throws Exception {
        for (int i = 0; i < picker.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = picker.getChildViewHolder(picker.getChildAt(i));
            if (holder instanceof BaseSfMvpHolder && (Integer) field(holder, "itemType") == 1) {
                return (View) field(holder, "vhLayoutItem");
            }
        }
        return null;
    }

    private static void screenshot(View decor, File png) throws Exception {
        int w = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void opensFromItsIntentAndThePickersFilterReachesTheViewer() throws Exception {
        BasicPhoto photo = pair();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PreviewActivity.launch(caller, photo, 4);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity activity = controller.get();
        assertEquals(photo.getRgbPath(), activity.photo.getRgbPath());
        assertNotNull(activity.sceneFragment);

        // The pair becomes the viewer's asset and the picker fills in.
        waitFor(() -> activity.sceneFragment.getGltfAsset() != null && activity.simpleFlowAdapter.getItemCount() > 0
                && activity.mSimpleFlowPicker.getChildCount() > 0);
        assertNotNull(activity.sceneFragment.getGltfAsset());
        View filter = filterItem(activity.mSimpleFlowPicker);
        assertNotNull(filter);

        // The filter item applies a filter on the viewer.
        filter.performClick();
        waitFor(() -> activity.currentFilter != null);
        assertTrue(activity.sceneFragment.getRenderModel() instanceof MonochromeFilter);
        assertSame(activity.currentFilter, activity.sceneFragment.getRenderModel());
        waitFor(() -> !activity.sceneFragment.isProgressShowing());
        screenshot(activity.getWindow().getDecorView(), new File("target/screens/PreviewActivity.png"));

        // A second tap (after the picker's one-second throttle) takes the filter off again.
        Thread.sleep(1100);
        filter.performClick();
        waitFor(() -> activity.currentFilter == null);
        assertTrue(activity.sceneFragment.getRenderModel() instanceof DefaultFilter);

        controller.pause().stop().destroy();
    }
}
