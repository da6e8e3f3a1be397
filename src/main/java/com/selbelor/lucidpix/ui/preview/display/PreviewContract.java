/*
 * Defines the calls between the preview screen and its presenter. The presenter renders, stops,
 * and turns a face distortion level into a ratio for face processing. The view controls rendering,
 * progress, the watermark, saving and the render scene, and it receives edit, depth and face
 * results.
 */
package com.selbelor.lucidpix.ui.preview.display;

import com.selbelor.render.filter.Filter;
import com.selbelor.uniform.Uniform;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.scene.SceneContract;

import java.io.File;
import java.util.List;

/**
 * Contract between the preview scene view and its presenter.
 */
public interface PreviewContract {

    interface Presenter<V extends View> extends SceneContract.ScenePresenter<V> {

        void renderImage();

        void onPreviewStopped();

        /**
         * The fragment passes the ratio returned here straight into processFaceImages, together
         * with the photo's revised RGB and depth paths.
         */
        float getFaceRatio(int level);

        /**
         * The fragment passes render as true on the initial load and false when the distortion
         * level changes.
         */
        void processFaceImages(String revisedPath, String depthPath, float ratio, boolean render);
    }

    interface View extends SceneContract.SceneView {

        void pauseRender();

        void releaseRender();

        void setSecondaryProgress(Integer progress);

        void setProgressValue(Integer progress);

        void showWatermark();

        void hideWatermark();

        boolean isWatermarkVisible();

        void saveImage();

        void onFaceDistortLevelChanged(int level);

        void setRenderEffects(List<? extends Uniform<?>> effects);

        void onFaceProcessed(File rgbOut, File depthOut);

        void onDepthMapUpdated(File file);

        void onImageEdited(IPhoto iPhoto);

        void onStopPreview();

        void onWatermarkPurchased();

        void setRenderModel(Filter scene);

        Filter getRenderModel();

        void applyPendingModel();
    }
}
