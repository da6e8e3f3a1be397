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

import androidx.recyclerview.widget.RecyclerView;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.model.photo.GltfPhoto;
import com.selbelor.render.filter.DefaultFilter;
import com.selbelor.render.filter.MonochromeFilter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The preview opened from its intent with a colour + depth pair: the viewer shows it, and the filter
 * item of the simple-flow picker brings each filter a save maps in turn, then none.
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
        // The move hint shown with the photo hides after its three seconds while the photo plays.
        View hint = activity.sceneFragment.getView().findViewById(R.id.group_viewer_hint);
        waitFor(() -> hint.getVisibility() == View.GONE);
        assertEquals(View.GONE, hint.getVisibility());
        View filter = pickerItem(activity.mSimpleFlowPicker, 1); // the filter item
        assertNotNull(filter);

        // The filter item applies a filter on the viewer.
        filter.performClick();
        waitFor(() -> activity.currentFilter != null);
        assertTrue(activity.sceneFragment.getRenderModel() instanceof MonochromeFilter);
        assertSame(activity.currentFilter, activity.sceneFragment.getRenderModel());
        waitFor(() -> !activity.sceneFragment.isProgressShowing());
        screenshot(activity.getWindow().getDecorView(), new File("target/screens/PreviewActivity.png"));

        // Each further tap (after the picker's one-second throttle) brings the next filter a save maps, the lookups last.
        for (String name : new String[] { "LUMINANCETHRSD_MAT", "POSTERIZE_MAT", "KUWAHARA_MAT", "SATURATION_MAT",
                "PIXELATION_MAT", "VIBRANCE_MAT", "WHITEBALANCE_MAT", "SWIRL_MAT", "SOLARIZE_MAT", "VIGNETTE_MAT",
                "ZOOMBLUR_MAT", "LOOKUP_MAT-0", "LOOKUP_MAT-1", "LOOKUP_MAT-2", "LOOKUP_MAT-3", "LOOKUP_MAT-4",
                "LOOKUP_MAT-5", "LOOKUP_MAT-6" }) {
            Thread.sleep(1100);
            filter.performClick();
            waitFor(() -> name.equals(activity.currentFilter.getName()));
            assertSame(activity.currentFilter, activity.sceneFragment.getRenderModel());
        }

        // Saved as a file from the share sheet, the glTF records the filter.
        pickerItem(activity.mSimpleFlowPicker, 5).performClick();
        waitFor(() -> activity.sceneView != null && activity.sceneView.getView() != null
                && ((RecyclerView) activity.sceneView.getView().findViewById(R.id.vg_share_more)).findViewHolderForAdapterPosition(0) != null);
        ((RecyclerView) activity.sceneView.getView().findViewById(R.id.vg_share_more)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.item_container).performClick();
        waitFor(() -> activity.savedPhoto != null);
        String gltf = new String(Files.readAllBytes(new File(((GltfPhoto) activity.savedPhoto).gltfPath).toPath()));
        assertTrue(gltf, gltf.contains("\"name\":\"LOOKUP_MAT-6\""));

        // After the last one, a tap takes the filter off again.
        Thread.sleep(1100);
        filter.performClick();
        waitFor(() -> activity.currentFilter == null);
        assertTrue(activity.sceneFragment.getRenderModel() instanceof DefaultFilter);

        controller.pause().stop().destroy();
    }
}
