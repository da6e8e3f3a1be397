/*
 * Declares the view and presenter pair for the 3D scene screen. The view shows a glTF asset and
 * toggles the face, text and filter editor icons. The presenter loads a photo, takes sizes and RGB
 * and depth sources for a preview, and is told when it is destroyed.
 */
package com.selbelor.lucidpix.ui.base.scene;

import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.progress.ProgressContract;
import com.selbelor.meshgeneratorlib.GLTFAsset;

public interface SceneContract {

  interface SceneView extends ProgressContract.ProgressView {

    /**
     * Null is accepted: SceneFragment treats a null or invalid asset as a failed preview.
     */
    void showAsset(GLTFAsset assetOrNull);

    void setFaceEditorEnabled(boolean enabled);

    void setEditorIconsVisible(boolean visible);

    GLTFAsset getGltfAsset();

    void setTextEditorEnabled(boolean enabled);

    void setFilterEditorEnabled(boolean enabled);

    void showFaceEditorIcon();

    void loadScene();

    void setLoading(boolean loading);

    void updateView();
  }

  interface ScenePresenter<V extends ProgressContract.ProgressView> extends ProgressContract.ProgressPresenter<V> {
    <T> void updateSize(T displaySize, T availableSize);

    void loadPhoto(IPhoto photo);

    <T> void process3dPreview(T rgbSrc, T depthSrc);

    void onDestroy();
  }
}
