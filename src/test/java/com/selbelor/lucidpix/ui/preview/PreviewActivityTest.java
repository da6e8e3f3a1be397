package com.selbelor.lucidpix.ui.preview;

import static com.selbelor.lucidpix.ui.preview.PreviewScreen.launchIntent;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.pair;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.pickerItem;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.screenshot;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.waitFor;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.waitForAsset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.render.filter.DefaultFilter;
import com.selbelor.render.filter.MonochromeFilter;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The preview opened from its intent with a colour + depth pair: the viewer shows it, and the filter
 * item of the simple-flow picker changes the viewer's filter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {

    @Before
    public void setUp() {
        PreviewScreen.start();
    }

    @Test
    public void opensFromItsIntentAndThePickersFilterReachesTheViewer() throws Exception {
        BasicPhoto photo = pair();
        Intent intent = launchIntent(photo);
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity activity = controller.get();
        assertEquals(photo.getRgbPath(), activity.photo.getRgbPath());
        assertNotNull(activity.sceneFragment);

        // The pair becomes the viewer's asset and the picker fills in.
        waitForAsset(activity, () -> activity.simpleFlowAdapter.getItemCount() > 0
                && activity.mSimpleFlowPicker.getChildCount() > 0);
        assertNotNull(activity.sceneFragment.getGltfAsset());
        View filter = pickerItem(activity.mSimpleFlowPicker, 1); // the filter item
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
