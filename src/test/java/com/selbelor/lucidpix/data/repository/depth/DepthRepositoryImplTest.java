/*
 * Builds a DepthRepositoryImpl on predictors taken from the two loader singletons, then checks the
 * size of the depth map and the error on null input.
 */
package com.selbelor.lucidpix.data.repository.depth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.DepthPredictorFeature;
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.loader.DyFeatProviderLoader;
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.loader.TfLiteProviderLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The depth module is found by name through its loader, and the repository gives a depth map of
 * the picture's size; a missing picture ends in an error.
 */
@RunWith(RobolectricTestRunner.class)
public class DepthRepositoryImplTest {

    /**
     * Fills a gradient so the input is not uniform; channels peak at 20*(width-1) and
     * 30*(height-1), so the 5x9 picture reaches red 80 and green 240, both within 0 to 255.
     */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, Color.rgb(x * 20, y * 30, 90));
            }
        }
        return bitmap;
    }

    @Test
    public void dyFeatModuleGivesDepthOfPictureSize() {
        // Clearing the predictor first makes loadFeature resolve the module again instead of
        // reusing one left by another test.
        DyFeatProviderLoader.INSTANCE.setPredictor(null);
        DyFeatProviderLoader.INSTANCE.loadFeature();
        DepthPredictorFeature predictor = DyFeatProviderLoader.INSTANCE.getPredictor();
        assertNotNull(predictor);

        Bitmap depth = new DepthRepositoryImpl(predictor).genDepth(picture(5, 9)).blockingFirst();

        assertEquals(5, depth.getWidth());
        assertEquals(9, depth.getHeight());
    }

    @Test
    public void nullPictureEndsInError() {
        TfLiteProviderLoader.INSTANCE.loadFeature();
        DepthRepository repository = new DepthRepositoryImpl(TfLiteProviderLoader.INSTANCE.getPredictor());

        // The assertions run right after subscribing, with no wait, so the error has to arrive
        // synchronously.
        repository.genDepth(null).test()
                .assertNoValues()
                .assertError(IllegalArgumentException.class);
    }
}
