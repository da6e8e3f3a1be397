/*
 * Declares what a renderer offers the recorder. It has setters for the image, 3D asset, filter
 * scene, uniforms, depth, blur, intensity and quality; playback controls such as start, pause,
 * resume, stop and release; per-frame render and update calls; and readiness and playing queries.
 * Two single-method callback interfaces carry events back to the caller.
 */
package com.selbelor.recorder;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.render.filter.Filter;
import com.selbelor.uniform.Uniform;

import java.io.File;
import java.util.List;

public interface Renderer2 {
   GLTFAsset getAsset();

    void setDepthScale(double depthScale);

    void setTouchOffset(float x, float y);

    void setMode(int mode);

    void setImage(@Nullable Bitmap bitmap);

    void setSurfaceHolder(@Nullable SurfaceHolder holder);

    void setSurfaceView(@NonNull SurfaceView surfaceView);

    void setIntCallback(@Nullable Renderer2.IntCallback callback);

    void setVoidCallback(@Nullable Renderer2.VoidCallback callback);

    void setScene(@NonNull Filter filter);

    void setAsset(@NonNull GLTFAsset asset);

    void setFile(@NonNull File file);

    void setFilters(@NonNull List<? extends Uniform<?>> uniforms);

    @Nullable
    Filter getScene();

    void setIntensity(double intensity);

    void setQuality(int quality);

    void reset();

    void setBlur(double blur);

    void setPreset(int preset);

    void start();

    void setFrameCount(int frameCount);

    void pause();

    void resume();

    boolean isPlaying();

    @NonNull
    SurfaceView getSurfaceView();

    void release();

    void capture();

    void stop();

    boolean isReady();

    void render();

    void update();

    /**
     * Listener with no payload, registered through setVoidCallback; having one method lets a
     * lambda implement it.
     */
    public interface VoidCallback {
        void onEvent();
    }

    /**
     * Listener carrying a single int, registered through setIntCallback.
     */
    public interface IntCallback {
        void onValue(int value);
    }
}
