/*
 * Renders mesh buffers from a GLTFAsset with Filament onto a SurfaceView or SurfaceHolder, drives
 * the camera, applies filters and records video. A Choreographer frame callback renders each vsync
 * and aims the camera from one of two sources: the RotationController's sensor or touch deltas, or
 * a scripted CameraMovement path. Filters change the material and uniforms of every renderable and
 * mirror the same values into the asset. While recording, each rendered frame is also copied into
 * a mirror swap chain, and stopping waits for the scripted movement to finish a loop. Expected
 * order: construct, attach a surface, setAsset, release() to start the loop; setFile and
 * setSurface record, capture() stops the loop, pause() tears everything down.
 */
package com.selbelor.recorder;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.CamcorderProfile;
import android.renderscript.Float2;
import android.text.TextUtils;
import android.util.Size;
import android.view.Choreographer;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.android.filament.Camera;
import com.google.android.filament.Colors;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.Filament;
import com.google.android.filament.IndexBuffer;
import com.google.android.filament.LightManager;
import com.google.android.filament.Renderer;
import com.google.android.filament.Scene;
import com.google.android.filament.Skybox;
import com.google.android.filament.SwapChain;
import com.google.android.filament.VertexBuffer;
import com.google.android.filament.View;
import com.google.android.filament.Viewport;
import com.google.android.filament.android.DisplayHelper;
import com.google.android.filament.android.UiHelper;
import com.selbelor.render.filament.MeshRenderable;
import com.selbelor.render.filament.RenderView;
import com.selbelor.render.filament.Renderable;
import com.selbelor.render.filament.SurfaceListener;
import com.selbelor.render.filament.VideoRecorder;
import com.selbelor.sensor.RotationController;
import com.selbelor.geom.MathConstants;
import com.selbelor.geom.Vector3;
import com.selbelor.render.ui.HolderSurfaceCallback;
import com.selbelor.render.ui.WallpaperUiHelper;
import com.selbelor.render.util.BufferUtils;
import com.selbelor.render.util.MaterialTypes;
import com.selbelor.render.filter.BokehFilter;
import com.selbelor.render.filter.DefaultFilter;
import com.selbelor.render.filter.Filter;
import com.selbelor.render.filter.KuwaharaFilter;
import com.selbelor.render.filter.LookupFilter;
import com.selbelor.render.filter.LuminanceThresholdFilter;
import com.selbelor.render.filter.MonochromeFilter;
import com.selbelor.render.filter.PixelationFilter;
import com.selbelor.render.filter.PosterizeFilter;
import com.selbelor.render.filter.SaturationFilter;
import com.selbelor.render.filter.SolarizeFilter;
import com.selbelor.render.filter.SwirlFilter;
import com.selbelor.render.filter.VibranceFilter;
import com.selbelor.render.filter.VignetteFilter;
import com.selbelor.render.filter.WhiteBalanceFilter;
import com.selbelor.render.filter.ZoomBlurFilter;
import com.selbelor.uniform.BitmapUniform;
import com.selbelor.uniform.Uniform;
import com.selbelor.meshgeneratorlib.CameraMovement;
import com.selbelor.meshgeneratorlib.CameraResult;
import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.meshgeneratorlib.MeshBuffer;
import com.selbelor.meshgeneratorlib.MeshResult;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import logging.core.Logger;

public final class GltfRecorder implements SurfaceListener, Renderer2 {
    /**
     * Bounds of zoomScale: setTouchOffset maps its factor linearly from minZoom at factor 0 to
     * maxZoom at factor 1.
     */
    private float minZoom = 0.6f;
    private float maxZoom = 1.4f;
    /**
     * Bounds of offsetValue, mapped by the same factor; the frame callback stores the negated
     * offset as the look-at X.
     */
    private float minOffset = -0.05f;
    private float maxOffset = 0.05f;
    /**
     * Multiplies zoomFactor when the frame callback rebuilds the ortho projection;
     * updateOrthoCamera on its own does not use it.
     */
    private float zoomScale = 1.0f;
    private float offsetValue = 0.1f;
    /**
     * Set by setTouchOffset and cleared by the frame callback once it has applied zoomScale and
     * offsetValue, so each touch change rebuilds the projection once.
     */
    private boolean orthoDirty = false;

    static {
        // Runs when the class is loaded, before any constructor creates an Engine, so the native
        // Filament library is ready before first use.
        Filament.init();
    }

    /**
     * True from setFile until finishRecording; gates the mirror copy and the loop counting in the
     * frame callback.
     */
    private boolean recording = false;
    private VideoRecorder session;
    /**
     * Set by setSurface and cleared by destroy; the frame callback copies into mirrorSwapChain
     * only while it and mirrorViewport are both non-null.
     */
    private Surface mirrorSurface = null;
    private Viewport mirrorViewport = null;
    private SwapChain mirrorSwapChain = null;
    /**
     * Set by stop(); the frame callback ends the recording only when the movement step is back at
     * lastStep, then clears it.
     */
    private boolean deferStop = false;
    /**
     * True from setImage until removeWatermark has taken the watermark out of the scene.
     */
    private boolean watermarkActive = false;
    private Renderable watermarkItem = null;
    private Engine engine;
    private Renderer renderer;
    private Scene scene;
    private View view;
    private Camera camera;
    private SwapChain swapChain = null;
    /**
     * Directional light entity created in the constructor and destroyed in pause().
     */
    private int entity = 0;
    private DisplayHelper androidDisplay;
    private RenderView surfaceController;
    /**
     * Guards release() against posting the frame callback twice; capture() clears it.
     */
    private boolean rendering = false;
    private Context context;
    private final AssetManager assets;
    private final Choreographer choreographer;
    /**
     * Every mesh renderable added to the scene, the watermark included; setScene and setFilters
     * update each one, and start and pause destroy them all.
     */
    private final List<Renderable> renderItems;
    /**
     * Chosen once in the constructor, with exactly one set: sensor when the RotationController
     * found a sensor, touch otherwise. resume() can later clear touchEnabled.
     */
    private boolean sensorEnabled = false;
    private boolean touchEnabled = false;
    /**
     * While true the frame callback takes the camera from cameraMovement instead of the rotation
     * controller, and enableInput does nothing.
     */
    private boolean movementActive = false;
    /**
     * Last type passed to applyCameraMovement; setQuality reuses it when it restarts the movement.
     */
    private int movementMode = 0;
    /**
     * Movement step that marks the loop start of a recording; -1 means not captured yet, and
     * setFile resets it to that.
     */
    private int lastStep = -1;
    /**
     * Counts each return of the movement to lastStep during the current recording; a successful
     * finish reports it to the listener.
     */
    private int movementLoopCount = 0;
    private CameraMovement cameraMovement;
    private CameraResult cameraResult;
    private RotationController rotationController;
    private GLTFAsset gltfAsset;
    private IntCallback listener;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Ortho bounds, near and far come from the asset's CameraResult in setAsset; the defaults hold
     * only until an asset is set.
     */
    private RectF orthoRect = new RectF(0, 0, 0, 0);
    private double orthoFar = 2500;
    private double orthoNear = 0;
    /**
     * Camera position from setAsset, with z clamped to orthoFar; the rotation path uses only its
     * distance to the look-at point.
     */
    private double cameraX = 0;
    private double cameraY = 0;
    private double cameraZ = 1300;
    /**
     * Look-at target; the rotation path orbits around it and the ortho update overwrites its X
     * with the negated offset.
     */
    private double lookX = 0;
    private double lookY = 0;
    private double lookZ = 0;
    /**
     * Base ortho scale, kept between 0.6 and 1.0 by setDepthScale; every ortho bound is multiplied
     * by it.
     */
    private double zoomFactor = 0.8;
    /**
     * Scratch vectors that the rotation path of the frame callback refills each frame instead of
     * allocating new ones.
     */
    private final Vector3 eulerAngles = new Vector3();
    private final Vector3 position = new Vector3();
    private final Vector3 rightVector = new Vector3();
    private final Vector3 upVector = new Vector3();
    private final Vector3 forwardVector = new Vector3();
    private final Vector3 translationVector = new Vector3();
    /**
     * Column-major 4x4 view matrix filled on each rotation frame.
     */
    private final MathConstants transformMatrix = new MathConstants();
    /**
     * Runs once per vsync after release() posts it; it reposts itself first, so the loop keeps
     * going even on frames it skips.
     */
    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long timePoint) {
            choreographer.postFrameCallback(this);
            // Skip the frame until the active UI helper has its surface and onNativeWindowChanged
            // has created a swap chain.
            boolean ready = surfaceController.useFilament
                    ? surfaceController.wallpaperView.mReady
                    : surfaceController.filamentView.mHasSwapChain;
            if (!ready || swapChain == null) {
                return;
            }
            // nBeginFrame returns false when the frame should be skipped; then nothing is rendered
            // or copied and nEndFrame is not called.
            if (Renderer.nBeginFrame(renderer.getNativeObject(), swapChain.getNativeObject(), timePoint)) {
                if (movementActive) {
                    // Outside a recording lastStep just follows the movement, so it holds a valid
                    // step when a recording begins.
                    if (!recording) {
                        lastStep = updateCameraMovement();
                    } else {
                        int step = updateCameraMovement();
                        // First frame of a recording after setFile: keep this step as the loop
                        // start and advance once more, so the comparison below does not match on
                        // the same frame. Example: steps 40 then 41 store lastStep 40 and compare
                        // 41.
                        if (lastStep == -1) {
                            lastStep = step;
                            step = updateCameraMovement();
                        }
                        // lastStep is not updated while recording, so each return to the starting
                        // step counts one full loop.
                        if (step == lastStep) {
                            movementLoopCount++;
                            Logger.debug("mRecordMovementLoopCount = %d", new Object[]{Integer.valueOf(movementLoopCount)});
                        }
                        // A requested stop waits until the movement is back at the starting step,
                        // so the saved video ends on a loop boundary; finishRecording(true)
                        // reports the loop count.
                        if (deferStop && lastStep == step) {
                            Logger.debug("mDeferStopRecord and step = %d", new Object[]{Integer.valueOf(step)});
                            finishRecording(true);
                            deferStop = false;
                        }
                    }
                } else {
                    // Let the controller apply pending input before its deltas are read.
                    if (rotationController.moved) {
                        rotationController.onMove();
                    }
                    // Controller deltas are used as pitch and yaw in degrees; roll stays 0.
                    double x = rotationController.deltaX;
                    double y = rotationController.deltaY;
                    Vector3 rot = eulerAngles;
                    Vector3 eye = position;
                    Vector3 left = rightVector;
                    Vector3 up = upVector;
                    Vector3 forward = forwardVector;
                    Vector3 translation = translationVector;
                    // Distance from the camera position to the look-at point; with the defaults
                    // (0,0,1300) and the origin it is 1300.
                    double cameraDist = Math.sqrt(Math.pow(cameraX - lookX, 2.0) +
                            Math.pow(cameraY - lookY, 2.0) +
                            Math.pow(cameraZ - lookZ, 2.0));
                    rot.setXYZ(x, y, 0);
                    eye.setXYZ(lookX, lookY, lookZ);

                    // Rotation angles are in degrees; 0.01745329424738884 converts them to radians.
                    double p = rot.x;
                    double y2 = rot.y;
                    double r = rot.z;
                    double p2 = p * 0.01745329424738884;
                    double sp = Math.sin(p2);
                    double cp = Math.cos(p2);
                    double y3 = -y2 * 0.01745329424738884;
                    double sy = Math.sin(y3);
                    double cy = Math.cos(y3);
                    double r2 = r * 0.01745329424738884;
                    double sr = Math.sin(r2);
                    double cr = Math.cos(r2);

                    // Basis vectors of the rotation (left, up, forward) built from pitch sp/cp,
                    // negated yaw sy/cy and roll sr/cr. With zero deltas they are the unit X, Y
                    // and Z axes.
                    left.x = (float) (cy * cr);
                    left.y = (float) (sp * sy * cr + cp * sr);
                    left.z = (float) (-cp * sy * cr + sp * sr);

                    up.x = (float) (-cy * sr);
                    up.y = (float) (-sp * sy * sr + cp * cr);
                    up.z = (float) (cp * sy * sr + sp * cr);

                    forward.x = (float) sy;
                    forward.y = (float) (-sp * cy);
                    forward.z = (float) (cp * cy);

                    // View-matrix translation: the rotated, negated look-at point, pushed back
                    // along z by cameraDist.
                    translation.x = (float) (left.x * -eye.x + up.x * -eye.y + forward.x * -eye.z);
                    translation.y = (float) (left.y * -eye.x + up.y * -eye.y + forward.y * -eye.z);
                    translation.z = (float) (left.z * -eye.x + up.z * -eye.y + forward.z * -eye.z - cameraDist);

                    MathConstants tm = transformMatrix;

                    // Fill the column-major matrix: columns 0 to 2 hold the basis vectors and
                    // column 3 holds the translation.
                    tm.matrix[ 0] = left.x;
                    tm.matrix[ 4] = up.x;
                    tm.matrix[ 8] = forward.x;
                    tm.matrix[12] = translation.x;

                    tm.matrix[ 1] = left.y;
                    tm.matrix[ 5] = up.y;
                    tm.matrix[ 9] = forward.y;
                    tm.matrix[13] = translation.y;

                    tm.matrix[ 2] = left.z;
                    tm.matrix[ 6] = up.z;
                    tm.matrix[10] = forward.z;
                    tm.matrix[14] = translation.z;

                    tm.matrix[ 3] = 0.0f;
                    tm.matrix[ 7] = 0.0f;
                    tm.matrix[11] = 0.0f;
                    tm.matrix[15] = 1.0f;

                    // Move the eye back along the view axis by the camera distance.
                    forward.setXYZ(
                            -tm.matrix[ 2] * cameraDist,
                            -tm.matrix[ 6] * cameraDist,
                            -tm.matrix[10] * cameraDist
                    );
                    // The eye ends at the look-at point plus cameraDist along matrix row 2.
                    // Example: zero deltas, look-at at the origin and distance 1300 put the eye at
                    // (0,0,1300).
                    eye.x -= forward.x;
                    eye.y -= forward.y;
                    eye.z -= forward.z;

                    // The eye's X is negated before use, so horizontal rotation is mirrored; up is
                    // fixed to +Y.
                    camera.lookAt(-eye.x, eye.y, eye.z, lookX, lookY, lookZ, 0.0, 1.0, 0.0);
                }

                // Apply a pending touch change: the ortho bounds are scaled by zoomFactor times
                // zoomScale, e.g. 0.8 × 1.0 = 0.8, and the look-at X becomes the negated offset,
                // which the camera code above reads from the next frame on.
                if (orthoDirty && view != null) {
                    RectF rect = orthoRect;
                    double scale = zoomFactor * zoomScale;
                    camera.setProjection(Camera.Projection.ORTHO, rect.left * scale,
                            rect.right * scale, rect.bottom * scale, rect.top * scale,
                            orthoNear, orthoFar);
                    setLookAt(-offsetValue, lookY, lookZ);
                    orthoDirty = false;
                }

                // Render into the main swap chain first; the copy below reads from this frame.
                Renderer.nRender(renderer.getNativeObject(), view.getNativeObject());
                // While recording, copy the rendered frame into the mirror surface, scaled to fit
                // and centered.
                if (recording && mirrorSwapChain != null && mirrorViewport != null) {
                    Renderer r = renderer;
                    SwapChain swapChain = mirrorSwapChain;
                    Viewport src = view.mViewport;
                    Viewport dst = mirrorViewport;
                    // Fit the view into the mirror surface, keeping its aspect ratio and centering it.
                    float scale;
                    float ratio = (float)dst.width / dst.height;
                    float ratio2 = (float)src.width / src.height;
                    // The limiting side picks the scale: a destination wider in aspect fits by
                    // height, otherwise by width. Example: source 1080x2340 into 1080x1920 fits by
                    // height, scale 1920/2340 ≈ 0.82, giving 886x1920 at left 97, bottom 0.
                    if (ratio > ratio2) {
                        scale = dst.height;
                        ratio = src.height;
                    } else {
                        scale = dst.width;
                        ratio = src.width;
                    }
                    ratio = scale / ratio;
                    int width = (int) (src.width * ratio);
                    int height = (int) (src.height * ratio);
                    int left = (dst.width - width) / 2;
                    int bottom = (dst.height - height) / 2;
                    Viewport vp = new Viewport(left, bottom, width, height);
                    Viewport src2 = view.mViewport;
                    Renderer.nCopyFrame(r.getNativeObject(), swapChain.getNativeObject(), vp.left, vp.bottom, vp.width, vp.height,
                            src2.left, src2.bottom, src2.width, src2.height, 7);
                }
                // Ends the frame begun above; reached only when nBeginFrame succeeded.
                Renderer.nEndFrame(renderer.getNativeObject());
            }
        }
    };
    /**
     * Callbacks from the RenderView's UI helper that keep the swap chain and viewport in step with
     * the native surface; each first checks the engine is valid, since pause() may have destroyed
     * it.
     */
    private final UiHelper.RendererCallback surfaceListener = new UiHelper.RendererCallback() {
        @Override
        public void onDetachedFromSurface() {
            Logger.debug("onDetachedFromSurface", new Object[0]);
            if (!engine.isValid()) {
                Logger.debug("onDetachedFromSurface: mEngine is invalid", new Object[0]);
            } else {
                // Destroy the swap chain and block until the engine is done with it before the
                // surface goes away; setting it to null makes the frame callback skip rendering.
                androidDisplay.detach();
                if (swapChain != null) {
                    engine.destroySwapChain(swapChain);
                    Engine.nFlushAndWait(engine.getNativeObject());
                    swapChain = null;
                }
            }
        }

        @Override
        public void onResized(int width, int height) {
            Logger.debug("onResized: %dx%d", new Object[]{Integer.valueOf(width), Integer.valueOf(height)});
            if (!engine.isValid()) {
                Logger.debug("onResized: mEngine is invalid", new Object[0]);
            } else {
                // The viewport covers the whole surface; the mirror copy also uses it as its
                // source rectangle.
                view.mViewport = new Viewport(0, 0, width, height);
                View.nSetViewport(view.getNativeObject(), view.mViewport.left, view.mViewport.bottom, view.mViewport.width, view.mViewport.height);
            }
        }

        @Override
        public void onNativeWindowChanged(Surface surface) {
            Logger.debug("onNativeWindowChanged", new Object[0]);
            if (!engine.isValid()) {
                Logger.debug("onNativeWindowChanged: mEngine is invalid", new Object[0]);
            } else {
                // Any earlier swap chain is replaced. CONFIG_READABLE lets this swap chain be the
                // source of a Renderer frame copy, which the mirror copy needs; CONFIG_TRANSPARENT
                // is added for a translucent surface.
                if (swapChain != null) {
                    engine.destroySwapChain(swapChain);
                }

                if (translucent) {
                    swapChain = engine.createSwapChain(surface, SwapChain.CONFIG_TRANSPARENT | SwapChain.CONFIG_READABLE);
                } else {
                    swapChain = engine.createSwapChain(surface, SwapChain.CONFIG_READABLE);
                }
                // DisplayHelper attaches to the SurfaceView's display when there is one, else to
                // the default display from WindowManager.
                if (surfaceView != null && surfaceView.getDisplay() != null) {
                    androidDisplay.attach(renderer, surfaceView.getDisplay());
                } else {
                    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    androidDisplay.attach(renderer, display);
                }

                if (listener != null) {
                    IntCallback callback = listener;
                }
            }
        }
    };
    /**
     * Set by the constructor before any surface or swap chain is set up; RenderView and
     * onNativeWindowChanged read it.
     */
    private boolean translucent = false;
    /**
     * Current filter; a DefaultFilter until setScene or setAsset replaces it.
     */
    private Filter filter = new DefaultFilter();

    /**
     * Defaults: creates its own SurfaceView, opaque.
     */
    public GltfRecorder(Context poolContext) {
        this(poolContext, true);
    }

    public GltfRecorder(Context poolContext, boolean pipeline) {
        this(poolContext, pipeline, false);
    }

    /**
     * Builds the engine, renderer, scene, view, camera, a black skybox and a directional light,
     * then chooses sensor or touch rotation. Each native create returns 0 on failure, which throws
     * IllegalStateException.
     */
    public GltfRecorder(Context poolContext, boolean pipeline, boolean translucent) {
        context = poolContext;
        assets = poolContext.getAssets();
        choreographer = Choreographer.getInstance();
        // Field initializers run before this body, so translucent must be assigned here, ahead of
        // setupSurfaceView, which passes it to RenderView; otherwise the declared false would be
        // used.
        this.translucent = translucent;
        renderItems = new ArrayList<>();

        // When pipeline is false the caller must supply a surface later through setSurfaceView or
        // setSurfaceHolder; until then surfaceController and androidDisplay stay null.
        if (pipeline) {
            setupSurfaceView(new SurfaceView(poolContext));
        }

        engine = Engine.create();

        long nRenderer = Engine.nCreateRenderer(engine.getNativeObject());
        if (nRenderer == 0) {
            throw new IllegalStateException("Couldn't create Renderer");
        }
        renderer = new Renderer(engine, nRenderer);

        long nScene = Engine.nCreateScene(engine.getNativeObject());
        if (nScene == 0) {
            throw new IllegalStateException("Couldn't create Scene");
        }
        scene = new Scene(nScene);

        long nView = Engine.nCreateView(engine.getNativeObject());
        if (nView == 0) {
            throw new IllegalStateException("Couldn't create View");
        }
        view = new View(nView);

        long nCamera = Engine.nCreateCamera(engine.getNativeObject());
        if (nCamera == 0) {
            throw new IllegalStateException("Couldn't create Camera");
        }
        camera = new Camera(nCamera);

        // Opaque black skybox, attached to the scene below.
        Skybox.Builder builder2 = new Skybox.Builder();
        Skybox.nBuilderColor(builder2.mNativeBuilder, 0.0f, 0.0f, 0.0f, 1.0f);
        long nSkybox = Skybox.nBuilderBuild(builder2.mNativeBuilder, engine.getNativeObject());
        if (nSkybox == 0) {
            throw new IllegalStateException("Couldn't create Skybox");
        }

        Skybox skybox = new Skybox(nSkybox);
        scene.mSkybox = skybox;
        Scene scene = this.scene;
        long native_scene = scene.getNativeObject();
        long native_skybox;
        // Pass the skybox's native handle, or 0 to clear it; a destroyed skybox is rejected.
        if (scene.mSkybox != null) {
            Skybox attached = scene.mSkybox;
            if (attached.mNativeObject == 0) {
                throw new IllegalStateException("Calling method on destroyed Skybox");
            }
            native_skybox = attached.mNativeObject;
        } else {
            native_skybox = 0;
        }
        Scene.nSetSkybox(native_scene, native_skybox);

        // Bind the camera and the scene to the view, both in the Java wrapper and on the native
        // side.
        View view = this.view;
        Camera camera = this.camera;
        view.mCamera = camera;
        View.nSetCamera(view.getNativeObject(), camera == null ? 0 : camera.getNativeObject());

        view = this.view;
        Scene scene2 = this.scene;
        view.mScene = scene2;
        View.nSetScene(view.getNativeObject(), scene2 != null ? scene2.getNativeObject() : 0);

        // Directional light at 5500 K and 110000 lux, pointing toward -Y and -Z, with shadows; the
        // component is built on entity.
        entity = EntityManager.nCreate(EntityManager.get().mNativeObject);
        LightManager.Builder builder = new LightManager.Builder(LightManager.Type.DIRECTIONAL);
        float[] color = Colors.cct(5_500.0f);
        LightManager.nBuilderColor(builder.mNativeBuilder, color[0], color[1], color[2]);
        LightManager.nBuilderIntensity(builder.mNativeBuilder, 110_000.0f);
        LightManager.nBuilderDirection(builder.mNativeBuilder, 0.0f, -0.5f, -1.0f);
        LightManager.nBuilderCastShadows(builder.mNativeBuilder, true);

        boolean result = LightManager.nBuilderBuild(builder.mNativeBuilder, engine.getNativeObject(), entity);
        if (!result) {
            throw new IllegalStateException("Couldn't create Light component for entity " + entity + ", see log.");
        }

        // Starting sensitivity 0.5 and fallback 0.2; setIntensity and setBlur change them later.
        rotationController = new RotationController(context);
        rotationController.setSensitivity(0.5);
        rotationController.setFallbackFactor(0.2);
        sensorEnabled = rotationController.sensor != null;
        if (sensorEnabled) {
            Logger.debug("Found sensor, use sensor for rotation", new Object[0]);
            touchEnabled = false;
        } else {
            Logger.debug("No sensor support, fallback to touch rotation", new Object[0]);
            touchEnabled = true;
        }
    }

    /**
     * Only stores the target; the camera uses it on the next frame or the next lookAt call.
     */
    private void setLookAt(double x, double y, double z) {
        lookX = x;
        lookY = y;
        lookZ = z;
    }

    /**
     * Sets the ortho projection from r scaled by zoomFactor only, with the current near and far.
     * Example: left -540 with zoom 0.8 gives -432.
     */
    private void updateOrthoCamera(RectF r) {
        RectF rect = r;
        double factor = zoomFactor;
        Logger.debug("setOrthoCameraSize: %s, zoom = %f", new Object[]{rect.toString(), Double.valueOf(factor)});
        camera.setProjection(Camera.Projection.ORTHO, (double) rect.left * factor,
                (double) rect.right * factor, (double) rect.bottom * factor, (double) rect.top * factor,
                orthoNear, orthoFar);
    }

    /**
     * Ends the session by toggling it again. On success the listener gets the loop count;
     * otherwise the output file is deleted. The watermark is removed either way.
     */
    private void finishRecording(boolean success) {
        boolean result = session.toggleRecording();
        File output = session.outputFile;
        Logger.debug("realStopRecorder %b: %s", new Object[]{result, output.getAbsolutePath()});
        if (success) {
            if (listener != null) {
                listener.onValue(movementLoopCount);
            }
        } else {
            output.delete();
        }
        recording = false;
        removeWatermark();
    }

    /**
     * Creates a new DisplayHelper and RenderView for surface; the RenderView calls surfaceListener
     * as the surface changes.
     */
    private void setupSurfaceView(SurfaceView surface) {
        Logger.debug("setupSurfaceView", new Object[0]);
        surfaceView = surface;
        androidDisplay = new DisplayHelper(context);
        surfaceController = new RenderView(translucent);
        surfaceController.setCallback(surfaceListener);
        surfaceController.setSurfaceView(surfaceView);
    }

    /**
     * Maps a filter name from a mesh buffer to a new Filter; unknown names are logged and yield a
     * DefaultFilter.
     */
    private Filter mapNameToFilter(String name, int type) {
        switch (name) {
            case "WHITEBALANCE_MAT":
                return new WhiteBalanceFilter();
            case "VIBRANCE_MAT":
                return new VibranceFilter();
            case "SATURATION_MAT":
                return new SaturationFilter();
            case "VIGNETTE_MAT":
                return new VignetteFilter();
            case "ZOOMBLUR_MAT":
                return new ZoomBlurFilter();
            case "KUWAHARA_MAT":
                return new KuwaharaFilter();
            case "SWIRL_MAT":
                return new SwirlFilter();
            case "POSTERIZE_MAT":
                return new PosterizeFilter();
            case "LOOKUP_MAT":
                // LOOKUP_MAT picks one of seven lookup images by type 0 to 6; any other type
                // throws Resources.NotFoundException, which setAsset does not catch.
                int resId;
                switch (type) {
                    case 0:
                        resId = R.Images.LOOKUP_0;
                        break;
                    case 1:
                        resId = R.Images.LOOKUP_1;
                        break;
                    case 2:
                        resId = R.Images.LOOKUP_2;
                        break;
                    case 3:
                        resId = R.Images.LOOKUP_3;
                        break;
                    case 4:
                        resId = R.Images.LOOKUP_4;
                        break;
                    case 5:
                        resId = R.Images.LOOKUP_5;
                        break;
                    case 6:
                        resId = R.Images.LOOKUP_6;
                        break;
                    default:
                        throw new Resources.NotFoundException("Not found LookUp Mask Resource Image.");
                }
                Bitmap image = BitmapFactory.decodeResource(context.getResources(), resId);
                return new LookupFilter(type, image);
            case "BOKEH_MAT":
                return new BokehFilter();
            case "SOLARIZE_MAT":
                return new SolarizeFilter();
            case "PIXELATION_MAT":
                return new PixelationFilter();
            case "MONOCHROME_MAT":
                return new MonochromeFilter();
            case "LUMINANCETHRSD_MAT":
                return new LuminanceThresholdFilter();
        }
        Logger.debug("mapNameToFilter failed: %s", new Object[]{name});
        return new DefaultFilter();
    }

    /**
     * Pushes each non-bitmap uniform into the asset by name; does nothing without an asset or a
     * list.
     */
    private void updateGltfParameters(List<? extends Uniform<?>> uniforms) {
        GLTFAsset asset = gltfAsset;
        if (asset != null && uniforms != null) {
            for (Uniform<?> uniform : uniforms) {
                if (uniform instanceof BitmapUniform) {
                    continue;
                }
                Logger.debug("updateGltfFilterParameter: %s", new Object[]{uniform.getName()});
                gltfAsset.setFilterParameter(uniform.getName(), uniform.getValue());
            }
        }
    }

    /**
     * Starts a scripted camera path from the current look-at and camera position: 0 orbit, 1 zoom,
     * 2 arc, any other value square. Orbit and zoom also get the ortho bounds. An existing
     * CameraMovement is reused, so a frame count set by setQuality carries over.
     */
    private void applyCameraMovement(int type) {
        movementActive = true;
        movementMode = type;
        if (cameraMovement == null) {
            cameraMovement = new CameraMovement();
        }
        if (type == 0) {
            cameraMovement.orbitMovements(getLookAtArray(), getCameraPositionArray(), orthoRect);
        } else if (1 == type) {
            cameraMovement.zoomMovements(getLookAtArray(), getCameraPositionArray(), orthoRect);
        } else if (2 == type) {
            cameraMovement.arcMovements(getLookAtArray(), getCameraPositionArray());
        } else {
            cameraMovement.squareMovements(getLookAtArray(), getCameraPositionArray());
        }
    }

    /**
     * Starts the sensor or attaches the touch listener, whichever was chosen; skipped entirely
     * during scripted movement.
     */
    private void enableInput() {
        if (movementActive) {
            return;
        }

        if (sensorEnabled) {
            if (rotationController != null) {
                rotationController.start();
            }
        }

        if (touchEnabled) {
            if (rotationController != null) {
                SurfaceView view = surfaceView;
                if (view != null) {
                    view.setOnTouchListener(rotationController);
                }
            }
        }
    }

    /**
     * Undoes enableInput; unlike it, this also runs during scripted movement.
     */
    private void disableInput() {
        if (sensorEnabled) {
            rotationController.stop();
        }

        if (touchEnabled) {
            SurfaceView view = surfaceView;
            if (view != null) {
                view.setOnTouchListener(null);
            }
        }
    }

    /**
     * Takes the watermark out of the scene and the renderable list and releases it; needs both the
     * flag and the item.
     */
    private void removeWatermark() {
        if (!watermarkActive) {
            return;
        }
        if (watermarkItem != null) {
            scene.removeEntity(watermarkItem.getId());
            renderItems.remove(watermarkItem);
            watermarkItem.release();
            watermarkItem = null;
            watermarkActive = false;
        }
    }

    /**
     * Float copies of the stored position for CameraMovement.
     */
    private float[] getCameraPositionArray() {
        float[] eye = new float[3];
        eye[0] = (float)cameraX;
        eye[1] = (float)cameraY;
        eye[2] = (float)cameraZ;
        return eye;
    }

    /**
     * Float copies of the stored look-at point for CameraMovement.
     */
    private float[] getLookAtArray() {
        float[] center = new float[3];
        center[0] = (float)lookX;
        center[1] = (float)lookY;
        center[2] = (float)lookZ;
        return center;
    }

    /**
     * Advances the scripted movement by one frame, aims the camera at the result and applies its
     * ortho bounds, then returns the movement's step, or -1 with no movement. cameraX/Y/Z are not
     * updated, so every call passes the same start position.
     */
    private int updateCameraMovement() {
        CameraMovement movement = cameraMovement;
        if (movement != null) {
            float x0 = (float)cameraX;
            float y0 = (float)cameraY;
            float z0 = (float)cameraZ;
            float left = orthoRect.left;
            float right = orthoRect.right;
            float bottom = orthoRect.bottom;
            float top  = orthoRect.top;
            CameraResult output = new CameraResult();
            // One frame per call: the movement is stepped by frames, not by elapsed time.
            movement.nativeMove(movement.handle, output, 1.0f, (float) lookX, (float) lookY, (float) lookZ, x0, y0, z0);
            cameraResult = output;
            if (cameraResult != null) {
                camera.lookAt(cameraResult.positionX, cameraResult.positionY, cameraResult.positionZ, lookX, lookY, lookZ, 0.0, 1.0, 0.0);
                // RectF takes left, top, right, bottom in that order, matching the result's
                // fields.
                RectF rect = new RectF((float)cameraResult.orthoCameraLeft, (float)cameraResult.orthoCameraTop,
                        (float)cameraResult.orthoCameraRight, (float)cameraResult.orthoCameraBottom);
                updateOrthoCamera(rect);
            }
            CameraMovement instance = cameraMovement;
            return instance.nativeGetMovementStep(instance.handle);
        }
        return -1;
    }

    @Override
    public GLTFAsset getAsset() {
        return gltfAsset;
    }

    /**
     * Accepts 0.6 to 1.0 and logs anything else without a change; the new value is used at the
     * next projection update.
     */
    @Override
    public void setDepthScale(double value) {
        if ((value > 1.0) || (value < 0.6f)) {
            Logger.debug("setOrthoCameraZoomFactor: invalid range %f", new Object[] {value});
            return;
        }
        zoomFactor = value;
    }

    /**
     * factor = 1 - delta / (delta - offset + 1) drives zoomScale and offsetValue linearly.
     * Example: offset 0, delta 1 gives factor 0.5, zoomScale 0.6 + 0.8 × 0.5 = 1.0 and offsetValue
     * -0.05 + 0.1 × 0.5 = 0.
     */
    @Override
    public void setTouchOffset(float offset, float delta) {
        float current = offset;
        float max = delta;

        float factor = 1 - max / (max - current + 1);
        float zs = minZoom + (maxZoom - minZoom) * factor;
        float os = minOffset + factor * (maxOffset - minOffset);

        zoomScale = zs;
        offsetValue = os;
        orthoDirty = true;
    }

    /**
     * Stops sensor and touch input, then starts the scripted movement of type.
     */
    @Override
    public void setMode(int type) {
        disableInput();
        applyCameraMovement(type);
    }

    /**
     * Builds a textured quad from bitmap as the recording watermark and adds it to the scene; a
     * null bitmap is logged and ignored.
     */
    @Override
    public void setImage(Bitmap bitmap) {
        Logger.debug("setRecordingWatermark++", new Object[0]);
        if (bitmap == null) {
            Logger.error(new Exception("setRecordingWatermark: null"));
            return;
        }

        watermarkActive = true;

        float x = 0.047f;
        float y = 0.294f;
        float width = 0.254f;
        float height = 0.032000005f;

        Logger.debug("createWatermarkMesh: x,y = %f,%f w,h = %f,%f", new Object[]{x, y, width, height});
        MeshResult mesh = new MeshResult();

        // Two triangles (0,1,2) and (3,2,1) over four corners; the quad spans x 0.047 to 0.301 and
        // y -0.326 to -0.294 at z 1, matching the logged width 0.254 and height of about 0.032.
        mesh.vertices_idx = new int[] {0, 1, 2, 3, 2, 1};
        mesh.vertices = new float[] {
                0.047f, -0.326f, 1.0f,
                0.301f, -0.326f, 1.0f,
                0.047f, -0.294f, 1.0f,
                0.301f, -0.294f, 1.0f,
        };

        mesh.normals = new float[] {
                0, 0, 1.0f,
                0, 0, 1.0f,
                0, 0, 1.0f,
                0, 0, 1.0f,
        };
        // UVs sit 0.01 inside each edge of the texture.
        mesh.uvs = new float[] {
                0.01f, 0.99f,
                0.99f, 0.99f,
                0.01f, 0.01f,
                0.99f, 0.01f
        };

        mesh.textureBitmap = bitmap;
        MeshRenderable.Builder builder = new MeshRenderable.Builder(engine);
        float[] pos = mesh.vertices;
        float[] uvs = mesh.uvs;
        float[] normals = mesh.normals;
        int[] indices = mesh.vertices_idx;
        int pindices = indices.length;
        FloatBuffer p = FloatBuffer.wrap(pos);
        // Tangent frames are derived from the normals, four floats per vertex, for the TANGENTS
        // attribute.
        FloatBuffer t = BufferUtils.buildTangentFrames(normals);
        FloatBuffer uv = FloatBuffer.wrap(uvs);
        IntBuffer i = IntBuffer.wrap(indices);

        // Six 32-bit indices.
        builder.indexBuffer = (new IndexBuffer.Builder())
                .indexCount(pindices).bufferType(IndexBuffer.Builder.IndexType.UINT).build(builder.engine);

        builder.indexBuffer.setBuffer(builder.engine, i, 0, 0);
        // Three separate buffers: positions in slot 0, UVs in slot 1, tangents in slot 2.
        builder.vertexBuffer = (new VertexBuffer.Builder())
                .vertexCount(pos.length / 3).bufferCount(3)
                .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3)
                .attribute(VertexBuffer.VertexAttribute.UV0, 1, VertexBuffer.AttributeType.FLOAT2)
                .attribute(VertexBuffer.VertexAttribute.TANGENTS, 2, VertexBuffer.AttributeType.FLOAT4)
                .build(builder.engine);

        builder.vertexBuffer.setBufferAt(builder.engine, 0, p);
        builder.vertexBuffer.setBufferAt(builder.engine, 1, uv);
        builder.vertexBuffer.setBufferAt(builder.engine, 2, t);

        // Material type 2, the same type setAsset uses for watermark buffers.
        MeshRenderable renderable = builder.configure(assets, bitmap, 2).build();
        scene.addEntity(renderable.entity);
        renderItems.add(renderable);
        watermarkItem = renderable;
        mesh.release();
        Logger.debug("setRecordingWatermark--", new Object[0]);
    }

    /**
     * Creates a swap chain for the mirror surface; frames are copied into it only while recording.
     */
    @Override
    public void setSurface(Surface surface, int width, int height) {
        Logger.debug("startMirroringToSurface", new Object[0]);
        mirrorSurface = surface;
        mirrorViewport = new Viewport(0, 0, width, height);
        mirrorSwapChain = engine.createSwapChain(mirrorSurface, 0L);
    }

    /**
     * Renders into a SurfaceHolder through the wallpaper UI helper; throws
     * UnsupportedOperationException when the RenderView does not use that helper.
     */
    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        Logger.debug("setupSurfaceHolder", new Object[0]);
        this.surfaceHolder = surfaceHolder;
        androidDisplay = new DisplayHelper(context);
        surfaceController = new RenderView(translucent);
        surfaceController.setCallback(surfaceListener);
        RenderView controller = surfaceController;
        SurfaceHolder holder = this.surfaceHolder;
        if (!controller.useFilament) {
            throw new UnsupportedOperationException("need upgrade filament");
        }
        WallpaperUiHelper helper = controller.wallpaperView;
        if (helper.attach(holder)) {
            int format;
            if (helper.mOpaque) {
                format = PixelFormat.OPAQUE;
            } else {
                format = PixelFormat.TRANSLUCENT;
            }
            // The holder's pixel format follows the helper's opacity.
            holder.setFormat(format);
            helper.mRenderTarget = new WallpaperUiHelper.HolderTarget(holder);
            SurfaceHolder.Callback callback = new HolderSurfaceCallback(helper, holder);
            holder.addCallback(callback);
            if (helper.width > 0 && helper.height > 0) {
                holder.setFixedSize(helper.width, helper.height);
            }
            // The surface may already exist, so report it right away.
            Surface surface = holder.getSurface();
            if (surface != null && surface.isValid()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, format, holder.getSurfaceFrame().width(),
                        holder.getSurfaceFrame().height());
            }
        }
    }

    @Override
    public void setSurfaceView(SurfaceView surface) {
        setupSurfaceView(surface);
    }

    /**
     * The listener receives the loop count when a recording finishes successfully.
     */
    @Override
    public void setIntCallback(IntCallback callback) {
        listener = callback;
    }

    /**
     * The tap callback goes to the rotation controller; ignored once pause() has cleared it.
     */
    @Override
    public void setVoidCallback(VoidCallback callback) {
        if (rotationController != null) {
            rotationController.tapListener = callback;
        }
    }

    /**
     * Switches every renderable to filter's material type and uniforms, then clears the asset's
     * extensions before setting its filter name and pushing the same uniforms to it.
     */
    @Override
    public void setScene(Filter filter) {
        int type = MaterialTypes.mapMaterialType(filter);
        List<? extends Uniform<?>> uniforms = filter.getParameters();

        if (renderItems != null) {
            for (Renderable item: renderItems) {
                item.changeMaterialType(this.assets, type);
                item.updateParameters(uniforms);
            }
            this.filter = filter;
        }

        if (gltfAsset != null) {
            gltfAsset.nativeClearExtensions(gltfAsset.handle);
        }

        String name = filter.getName();
        GLTFAsset asset = gltfAsset;
        if (asset != null) {
            gltfAsset.nativeSetFilterName(asset.handle, name);
        }

        updateGltfParameters(uniforms);
    }

    /**
     * Turns the asset's mesh buffers into renderables, applies any filter they name, then takes
     * the ortho camera and position from the asset. A null asset is ignored; an invalid one or one
     * without buffers is released and not kept.
     */
    @Override
    public void setAsset(GLTFAsset asset) {
        if (asset == null) {
            Logger.debug("addGltf: empty", new Object[0]);
            return;
        }

        if (!asset.isValid()) {
            Logger.debug("addGltf: gltf is invalid", new Object[0]);
            asset.release();
            return;
        }

        // A count of zero or less leaves an empty array, handled below as an error.
        int count = asset.nativeGetMeshBufferCount(asset.handle);
        MeshBuffer[] buffers;
        if (count <= 0) {
            Logger.error(new Exception("getMeshBuffers"), "Mesh result is unavailable: %d", new Object[] {Integer.valueOf(count)});
            buffers = new MeshBuffer[0];
        } else {
            buffers = new MeshBuffer[count];
            for (int i = 0; i < count; i++) {
                MeshBuffer meshBuffer = new MeshBuffer();
                asset.nativeGetMeshBuffer(asset.handle, i, meshBuffer);
                buffers[i] = meshBuffer;
            }
        }

        if (buffers.length == 0) {
            Logger.error(new Exception("addGltf mesh error"));
            asset.release();
            return;
        }

        gltfAsset = asset;
        // Click point for bokeh; stays (-1,-1) unless a buffer names a filter.
        Float2 point = new Float2(-1, -1);

        for (MeshBuffer buffer: buffers) {
            if (buffer == null) {
                continue;
            }

            MeshRenderable.Builder builder = new MeshRenderable.Builder(engine);
            AssetManager assets = this.assets;
            // Vertices and indices share one interleaved buffer.
            ByteBuffer buff = ByteBuffer.wrap(buffer.buffer);
            // Positions are read as float3 at a 12-byte stride from position_offset and UVs as
            // float2 at an 8-byte stride from uv_offset, both from buffer slot 0.
            builder.vertexBuffer = (new VertexBuffer.Builder())
                    .vertexCount(buffer.vertice_count).bufferCount(1)
                    .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, buffer.position_offset, 3 * 4)
                    .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, buffer.uv_offset, 2 * 4)
                    .build(builder.engine);
            builder.vertexBuffer.setBufferAt(builder.engine, 0, buff);
            builder.indexBuffer = (new IndexBuffer.Builder())
                    .indexCount(buffer.indices_count)
                    .bufferType(buffer.index_type_short ? IndexBuffer.Builder.IndexType.USHORT : IndexBuffer.Builder.IndexType.UINT)
                    .build(builder.engine);
            // Index data comes from the start of the wrapped bytes, indices_length elements, 16-
            // or 32-bit per index_type_short.
            builder.indexBuffer.setBuffer(builder.engine, buff, 0, buffer.indices_length);

            // Watermark buffers use material type 2, the others type 1.
            MeshRenderable item = buffer.isWatermark ? builder.configure(assets, buffer.getTextureBitmap(), 2).build() :
                    builder.configure(assets, buffer.getTextureBitmap(), 1).build();

            // When several buffers name a filter, the last one sets filter and the click point.
            if (!buffer.isWatermark) {
                String filterName = buffer.getFilterName();
                int filterLookupType = buffer.getFilterLookupType();

                if (!TextUtils.isEmpty(filterName)) {
                    Logger.debug("MeshBuffer filterName = %s, filterLookupType = %d", filterName, filterLookupType);
                    Filter mapped = mapNameToFilter(filterName, filterLookupType);
                    int type = MaterialTypes.mapMaterialType(mapped);
                    List<? extends Uniform<?>> uniforms = mapped.getParameters();
                    item.changeMaterialType(this.assets, type);
                    item.updateParameters(uniforms);

                    filter = mapped;

                    point.x = buffer.clickCoordX;
                    point.y = buffer.clickCoordY;
                }
            }

            scene.addEntity(item.entity);
            renderItems.add(item);
            // The mesh data is uploaded, so the buffer is released.
            buffer.release();
        }

        // Bokeh needs the secondary image size and click point. It is applied through setFilters, so
        // it reaches every item.
        if (filter != null) {
            if (filter.getName().equals("BOKEH_MAT")) {
                Bitmap image = gltfAsset.getSecondaryImage();
                float w = image.getWidth();
                float h = image.getHeight();
                setFilters(BokehFilter.createParameters(image, new Float2(w, h), point));
            }
        }

        // The asset's camera result sets the ortho bounds, camera position and look-at target.
        CameraResult result = new CameraResult();
        asset.nativeGetCameraResult(asset.handle, result);
        float l = (float)result.orthoCameraLeft;
        float t = (float)result.orthoCameraTop;
        float r = (float)result.orthoCameraRight;
        float b = (float)result.orthoCameraBottom;

        RectF rect = new RectF(l, t, r, b);
        double near = result.near;
        double far = result.far;
        Logger.debug("initOrthoCamera: %s, near = %f, far = %f", new Object[] {rect.toString(), Double.valueOf(near), Double.valueOf(far)});
        orthoRect = rect;
        orthoNear = near;
        orthoFar = far;
        updateOrthoCamera(rect);

        double x = result.positionX;
        double y = result.positionY;
        double z = result.positionZ;
        cameraX = x;
        cameraY = y;
        cameraZ = z;
        // Clamp so the camera never lies beyond the far plane: z 3000 with far 2500 becomes 2500.
        if (cameraZ > orthoFar) {
            Logger.debug("camera z can not be out of far plane %f -> %f",
                    new Object[]{cameraZ, orthoFar});
            cameraZ = orthoFar;
        }
        // This lookAt uses the look-at fields as they were; setLookAt below stores the asset's
        // target, which the frame callback uses from then on.
        camera.lookAt(cameraX, cameraY, cameraZ, lookX, lookY, lookZ, 0.0, 1.0, 0.0);
        Logger.debug("setCameraPosition: pos: %f,%f,%f, look: %f,%f,%f", new Object[] {
                Double.valueOf(cameraX), Double.valueOf(cameraY), Double.valueOf(cameraZ), Double.valueOf(lookX), Double.valueOf(lookY), Double.valueOf(lookZ)
        });
        setLookAt(result.lookAtX, result.lookAtY, result.lookAtZ);
    }

    /**
     * Starts recording to file with the encoder settings of the selected CamcorderProfile, with
     * this as the recorder's listener.
     */
    @Override
    public void setFile(File file) {
        session = new VideoRecorder();

        File root = file;
        session.outputFile = root;

        CamcorderProfile profile = VideoRecorder.selectCamcorderProfile();
        // The size is built from the profile's frame height first, then its frame width.
        session.videoSize = new Size(profile.videoFrameHeight, profile.videoFrameWidth);
        session.videoEncoder = profile.videoCodec;
        session.bitRate = profile.videoBitRate;
        session.frameRate = profile.videoFrameRate;
        session.listener = this;

        // Reset loop tracking so the frame callback takes the next movement step as the loop
        // start.
        movementLoopCount = 0;
        lastStep = -1;
        boolean result = session.toggleRecording();
        Logger.debug("startRecord %b: %s", new Object[]{result, file.getAbsolutePath()});
        recording = true;
    }

    /**
     * Pushes new uniform values to every renderable, the current filter and the asset, without
     * changing the material type.
     */
    @Override
    public void setFilters(List<? extends Uniform<?>> filterParameters) {
        if (renderItems != null) {
            for (Renderable item: renderItems) {
                item.updateParameters(filterParameters);
            }
        }

        if (filter != null) {
            filter.setParameters(filterParameters);
        }
        updateGltfParameters(filterParameters);
    }

    @Override
    public Filter getScene() {
        return filter;
    }

    /**
     * Forwarded to the rotation controller; ignored after pause().
     */
    @Override
    public void setIntensity(double ratio) {
        if (rotationController != null) {
            Logger.debug("setSensitivity: %f", new Object[] {ratio});
            rotationController.setSensitivity(ratio);
        }
    }

    /**
     * Maps a speed index to the movement's total frames: 0→220, 1→180, 2 and unknown →120, 3→60,
     * 4→20. Then restarts the stored movement mode, which also sets movementActive.
     */
    @Override
    public void setQuality(int type) {
        if (cameraMovement == null) {
            cameraMovement = new CameraMovement();
        }
        int quality = type;
        int count;
        Logger.debug("setMoveSpeed: %d", new Object[] {quality});
        switch (quality) {
            case 0:
                count = 220;
                break;
            case 1:
                count = 180;
                break;
            case 2:
            default:
                count = 120;
                break;
            case 3:
                count = 60;
                break;
            case 4:
                count = 20;
                break;
        }
        cameraMovement.nativeSetTotalFrame(cameraMovement.handle, count);
        applyCameraMovement(movementMode);
    }

    /**
     * Reattaches input by stopping and restarting the sensor or touch listener; the restart is
     * skipped during scripted movement.
     */
    @Override
    public void reset() {
        disableInput();
        enableInput();
    }

    /**
     * Forwarded to the rotation controller; ignored after pause().
     */
    @Override
    public void setBlur(double ratio) {
        if (rotationController != null) {
            Logger.debug("setFallbackSpeed: %f", new Object[] {ratio});
            rotationController.setFallbackFactor(ratio);
        }
    }

    /**
     * Horizontal rotation limit in degrees; only 0 to 89 is accepted, anything else is ignored.
     */
    @Override
    public void setPreset(int degree) {
        if (rotationController != null) {
            int value = degree;
            if ((value >= 0) && (value < 90)) {
                Logger.debug("setMaxHorizontalDegree: %d", new Object[] {Integer.valueOf(value)});
                rotationController.maxDeltaX = value;
            }
        }
    }

    /**
     * Removes and destroys every renderable, the watermark included, leaving engine, light, camera
     * and asset in place.
     */
    @Override
    public void start() {
        EntityManager em = EntityManager.get();
        if (renderItems != null) {
            for (Renderable item: renderItems) {
                int entity = item.getId();
                scene.removeEntity(entity);
                engine.destroyEntity(entity);
                em.destroy(entity);
                item.release();
            }
            renderItems.clear();
        }
    }

    /**
     * Vertical rotation limit in degrees; only 0 to 89 is accepted, anything else is ignored.
     */
    @Override
    public void setFrameCount(int degree) {
        if (rotationController != null) {
            int value = degree;
            if ((value >= 0) && (value < 90)) {
                Logger.debug("setMaxVerticalDegree: %d", new Object[] {Integer.valueOf(value)});
                rotationController.maxDeltaY = value;
            }
        }
    }

    /**
     * Tears everything down: stops the frame loop, detaches the UI helper, destroys the light and
     * every renderable, then renderer, view, scene, camera and last the engine that owns them, and
     * drops the asset, rotation controller and context references. The instance cannot render
     * afterwards.
     */
    @Override
    public void pause() {
        Logger.debug("release", new Object[0]);
        choreographer.removeFrameCallback(frameCallback);

        // Detach whichever UI helper is active and drop its surface references.
        if (surfaceController.useFilament) {
            WallpaperUiHelper helper = surfaceController.wallpaperView;
            helper.detach();
            helper.mAttached = null;
            helper.mRenderTarget = null;
        } else {
            UiHelper helper2 = surfaceController.filamentView;
            helper2.destroySwapChain();
            helper2.mNativeWindow = null;
            helper2.mRenderSurface = null;
        }

        EntityManager entityManager = EntityManager.get();
        engine.destroyEntity(entity);
        entityManager.destroy(entity);

        if (renderItems != null) {
            for (Renderable item : renderItems) {
                int entity = item.getId();
                scene.removeEntity(entity);
                engine.destroyEntity(entity);
                entityManager.destroy(entity);
                item.release();
            }
            renderItems.clear();
        }

        if (renderer != null) {
            Engine.assertDestroy(Engine.nDestroyRenderer(engine.getNativeObject(), renderer.getNativeObject()));
            renderer.mNativeObject = 0;
        }

        if (view != null) {
            Engine.assertDestroy(Engine.nDestroyView(engine.getNativeObject(), view.getNativeObject()));
            view.mNativeObject = 0;
        }

        if (scene != null) {
            Engine.assertDestroy(Engine.nDestroyScene(engine.getNativeObject(), scene.getNativeObject()));
            scene.mNativeObject = 0;
        }

        if (camera != null) {
            Engine.nDestroyCamera(engine.getNativeObject(), camera.getNativeObject());
            camera.mNativeObject = 0;
        }

        Engine.nDestroyEngine(engine.getNativeObject());
        engine.mNativeObject = 0;

        // Stops and releases the scripted movement.
        render();

        if (gltfAsset != null) {
            gltfAsset.release();
            gltfAsset = null;
        }

        if (rotationController != null) {
            Logger.debug("release", new Object[0]);
            rotationController.stop();
            rotationController.tapListener = null;
            rotationController.sensor = null;
            rotationController.sensorManager = null;
            rotationController.context = null;
            rotationController = null;
        }
        listener = null;
        surfaceView = null;
        context = null;
        surfaceHolder = null;
    }

    /**
     * Turns off touch input: later enableInput and disableInput calls leave the touch listener
     * alone.
     */
    @Override
    public void resume() {
        touchEnabled = false;
    }

    /**
     * Reports whether rotation comes from a sensor.
     */
    @Override
    public boolean isPlaying() {
        return sensorEnabled;
    }

    @Override
    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * Starts the per-vsync render loop and input; a second call while running does nothing, so the
     * callback is never posted twice.
     */
    @Override
    public void release() {
        if (rendering) {
            return;
        }

        rendering = true;
        choreographer.postFrameCallback(frameCallback);
        enableInput();
    }

    /**
     * Stops the render loop and input; an active recording is dropped and its file deleted.
     */
    @Override
    public void capture() {
        rendering = false;
        choreographer.removeFrameCallback(frameCallback);
        disableInput();
        if (recording) {
            Logger.debug("dropRecord", new Object[0]);
            finishRecording(false);
        }
    }

    /**
     * Only requests a stop; the recording ends in the frame callback at the next loop boundary,
     * which happens only while scripted movement is active.
     */
    @Override
    public void stop() {
        Logger.debug("stopRecord", new Object[0]);
        deferStop = true;
    }

    /**
     * True while a recording is in progress.
     */
    @Override
    public boolean isReady() {
        return recording;
    }

    /**
     * Stops scripted movement and frees the CameraMovement, so the next frame uses the rotation
     * controller again.
     */
    @Override
    public void render() {
        movementActive = false;
        if (cameraMovement != null) {
            cameraMovement.release();
            cameraMovement = null;
        }
    }

    @Override
    public void update() {
        Logger.debug("setMaxCameraOffset: do nothing", new Object[0]);
    }

    /**
     * Stops mirroring: clearing the surface and viewport stops the frame callback from copying,
     * then the mirror swap chain is destroyed.
     */
    @Override
    public void destroy() {
        Logger.debug("stopMirroringToSurface", new Object[0]);
        mirrorSurface = null;
        mirrorViewport = null;
        if (mirrorSwapChain != null) {
            engine.destroySwapChain(mirrorSwapChain);
            mirrorSwapChain = null;
        }
    }
}
