package com.selbelor.lucidpix.ui.preview;

import static com.selbelor.lucidpix.ui.preview.PreviewScreen.open;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.pickerItem;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.screenshot;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.unlockByReward;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.waitFor;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.waitForAsset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.renderscript.Float2;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.render.filter.BokehFilter;
import com.selbelor.render.filter.Filter;
import com.selbelor.uniform.Uniform;
import com.selbelor.util.FileUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The preview's effects as a user reaches them: bokeh from the picker with a tap on the picture for
 * its focus, and the 3D face's strength slider making a new colour + depth pair.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewEffectsTest {

    private Application app;

    @Before
    public void setUp() {
        app = PreviewScreen.start();
        CommunityApi.signIn();
    }

    /** A picture in the images folder (a skin-toned oval on blue for a face), its depth map beside it: near left, far right. */
    static BasicPhoto pair(int width, int height, boolean face) {
        Bitmap rgb;
        if (face) {
            rgb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            rgb.eraseColor(Color.rgb(30, 60, 200));
            Paint skin = new Paint();
            skin.setColor(Color.rgb(224, 172, 140));
            new Canvas(rgb).drawOval(width * 0.35f, height * 0.35f, width * 0.65f, height * 0.65f, skin);
        } else {
            rgb = PreviewScreen.picture(width, height);
        }
        Bitmap depth = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int d = 230 - x * 200 / width;
                depth.setPixel(x, y, Color.rgb(d, d, d));
            }
        }
        return PreviewScreen.save(rgb, depth, FileUtils::getSiblingDepthFile);
    }

    private static long progressTicks() {
        return ShadowLog.getLogs().stream().filter(log -> String.valueOf(log.msg).contains("growing tick")).count();
    }

    private static Uniform<?> parameter(Filter filter, String name) {
        for (Uniform<?> uniform : filter.getParameters()) {
            if (uniform.getName().equals(name)) {
                return uniform;
            }
        }
        return null;
    }

    @Test
    public void bokehItemUnlockedByARewardThenATapOnThePictureSetsTheFocusPoint() throws Exception {
        // The device has a rotation-vector sensor, so the picker keeps its bokeh item.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        BasicPhoto photo = pair(400, 300, false);
        ActivityController<PreviewActivity> controller = open(photo, preview -> preview.mSimpleFlowPicker.getChildCount() > 0);
        PreviewActivity activity = controller.get();
        View bokeh = pickerItem(activity.mSimpleFlowPicker, 6);
        assertNotNull("no bokeh item in the picker", bokeh);

        // Unpaid, the premium item wears its badge and shows the subscribe offer instead of bokeh.
        assertEquals(View.VISIBLE, bokeh.findViewById(R.id.im_badge_pill).getVisibility());
        bokeh.performClick();
        waitFor(() -> activity.mPremiumSubscribeView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.mPremiumSubscribeView.getVisibility());
        assertFalse(activity.sceneFragment.getRenderModel() instanceof BokehFilter);
        unlockByReward(activity);
        Thread.sleep(1100); // the picker's item takes one tap a second

        // The bokeh item turns the viewer's scene into bokeh with the depth map and its size.
        bokeh.performClick();
        waitFor(() -> activity.sceneFragment.getRenderModel() instanceof BokehFilter
                && parameter(activity.sceneFragment.getRenderModel(), "textureSize") != null);
        Filter scene = activity.sceneFragment.getRenderModel();
        assertTrue(String.valueOf(scene), scene instanceof BokehFilter);
        // The depth map is the shown photo's (the viewer's exported copy of the 400x300 one), its size the texture size.
        assertNotNull("bokeh got no parameters", parameter(scene, "textureSize"));
        Bitmap depthMap = (Bitmap) parameter(scene, "depthmap").getValue();
        Bitmap shownDepth = BitmapFactory.decodeFile(activity.photo.getDepthPath());
        assertEquals(shownDepth.getWidth() + "x" + shownDepth.getHeight(), depthMap.getWidth() + "x" + depthMap.getHeight());
        assertEquals(Color.red(shownDepth.getPixel(10, 10)), Color.red(depthMap.getPixel(10, 10)), 8);
        Float2 size = (Float2) parameter(scene, "textureSize").getValue();
        assertEquals(depthMap.getWidth(), size.x, 0.01f);
        assertEquals(depthMap.getHeight(), size.y, 0.01f);

        // A tap on the picture at a quarter of its width, half its height, is the focus point.
        View content = activity.mContentLayout;
        float x = content.getWidth() / 4f;
        float y = content.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> parameter(activity.sceneFragment.getRenderModel(), "clickCoord") != null);
        Uniform<?> click = parameter(activity.sceneFragment.getRenderModel(), "clickCoord");
        assertNotNull("the tap set no focus point", click);
        assertEquals(0.25f, ((Float2) click.getValue()).x, 0.01f);
        assertEquals(0.5f, ((Float2) click.getValue()).y, 0.01f);

        controller.pause().stop().destroy();
    }

    @Test
    public void faceStrengthSliderMakesANewColourAndDepthPair() throws Exception {
        BasicPhoto photo = pair(480, 640, true);
        // The editor opens the preview this way; "true" makes the photo a 3D face.
        PreviewActivity.launchWithOptions(app, photo, false, null, 0, 0.5f, "true");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity activity = controller.get();
        waitForAsset(activity, () -> activity.mFaceAdjustView.getVisibility() == View.VISIBLE
                && !activity.sceneFragment.isProgressShowing());
        assertEquals(View.VISIBLE, activity.mFaceAdjustView.getVisibility());
        IPhoto loaded = activity.photo;

        // The user drags the strength slider to 80.
        SeekBar bar = activity.mFaceAdjustView.findViewById(R.id.face_strength_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(80);
        drag.onProgressChanged(bar, 80, true);
        drag.onStopTrackingTouch(bar);
        waitFor(() -> activity.photo != loaded && !activity.sceneFragment.isProgressShowing());
        // Each face photo starts the viewer's progress ticker more than once; once it is shown, none ticks on.
        waitFor(() -> false, 1500, 5);
        long ticks = progressTicks();
        waitFor(() -> false, 1500, 5);
        assertEquals(ticks, progressTicks());

        IPhoto adjusted = activity.photo;
        assertNotEquals(photo.getRgbPath(), adjusted.getRgbPath());
        assertNotEquals(photo.getDepthPath(), adjusted.getDepthPath());
        assertNotEquals(loaded.getRgbPath(), adjusted.getRgbPath());
        assertTrue(new File(adjusted.getRgbPath()).isFile() && new File(adjusted.getDepthPath()).isFile());
        assertEquals(80, activity.viewerPadding);
        // The depth is pushed further about the face's nose: away from it, it reads from nearer the nose.
        Bitmap before = BitmapFactory.decodeFile(loaded.getDepthPath());
        Bitmap after = BitmapFactory.decodeFile(adjusted.getDepthPath());
        int y = after.getHeight() / 2;
        assertTrue(Color.red(before.getPixel(5, y)) + " -> " + Color.red(after.getPixel(5, y)),
                Color.red(before.getPixel(5, y)) - Color.red(after.getPixel(5, y)) > 10);
        screenshot(activity.getWindow().getDecorView(), new File("target/screens/PreviewFaceAdjust.png"));

        controller.pause().stop().destroy();
    }
}
