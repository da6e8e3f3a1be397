// Robolectric stand-in for the native side (library mesh_generator) of
// com.selbelor.meshgeneratorlib.MeshInpainter: builds a two-layer mesh into a GLTFAsset, the picture
// over its depth map in front, and behind it a background layer whose colour is inpainted where the
// front layer tears at depth edges.
package com.selbelor.meshgeneratorlib.shadows;

import com.selbelor.meshgeneratorlib.MeshInpainter;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MeshInpainter.class)
public class ShadowMeshInpainter {

    static final String BACKGROUND = "background";
    /** A depth step of more than this between neighbours is an edge where the front layer tears. */
    static final int EDGE_THRESHOLD = 16;
    /** The background layer sits this far behind the far side of each edge. */
    static final float BACKGROUND_GAP = 0.01f;

    /** The settings of the config JSON the wrapper builds. */
    static final class Inpainter {
        boolean debug;
        int longerSideLen = 480;
        String outputFolder;
        float depthSqueeze = 1.0f;
        int bgBlurSize = 10;
        int bgThickness = 70;
        int maxContextCount = 20;

        Inpainter(JSONObject config) {
            debug = config.optBoolean("debug", debug);
            longerSideLen = config.optInt("longer_side_len", longerSideLen);
            outputFolder = config.optString("outputFolder", null);
            depthSqueeze = (float) config.optDouble("depthSqueeze", depthSqueeze);
            bgBlurSize = config.optInt("bgBlurSize", bgBlurSize);
            bgThickness = config.optInt("bgThickness", bgThickness);
            maxContextCount = config.optInt("maxContextCount", maxContextCount);
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
        OpenCvNatives.load();
    }

    /** 0 (no object) when the config is no JSON object. */
    @Implementation
    protected long nativeInit(String config) {
        try {
            return NativeObjects.put(new Inpainter(new JSONObject(config)));
        } catch (JSONException e) {
            return 0;
        }
    }

    @Implementation
    protected void nativeRelease(long handle) {
        if (NativeObjects.get(handle, Inpainter.class) != null) {
            NativeObjects.remove(handle);
        }
    }

    /**
     * peakMat: the colour picture (RGBA); peakLeft: its depth map (RGB, bright = near); peakRight:
     * the handle of the GLTFAsset that receives the mesh.
     */
    @Implementation
    protected void nativeProcessSingleDepth(long handle, long peakMat, long peakLeft, long peakRight) {
        Inpainter inpainter = NativeObjects.get(handle, Inpainter.class);
        ShadowGLTFAsset.Asset asset = NativeObjects.get(peakRight, ShadowGLTFAsset.Asset.class);
        if (inpainter == null || asset == null) {
            return;
        }
        Mat color = GridMesher.toBgr(new BorrowedMat(peakMat));
        Mat depthIn = GridMesher.toGray(new BorrowedMat(peakLeft));

        // Work at most longer_side_len pixels along the longer side, depth at the picture's size.
        int longer = Math.max(color.cols(), color.rows());
        if (inpainter.longerSideLen > 0 && longer > inpainter.longerSideLen) {
            double scale = (double) inpainter.longerSideLen / longer;
            Mat small = new Mat();
            Imgproc.resize(color, small, new Size(Math.round(color.cols() * scale), Math.round(color.rows() * scale)),
                    0, 0, Imgproc.INTER_AREA);
            color.release();
            color = small;
        }
        Mat depth = new Mat();
        Imgproc.resize(depthIn, depth, color.size(), 0, 0, Imgproc.INTER_LINEAR);
        depthIn.release();

        // Where the depth jumps, the front layer tears; the band of bgThickness pixels around such
        // edges is what the background layer has to show.
        Mat gradient = new Mat();
        Imgproc.morphologyEx(depth, gradient, Imgproc.MORPH_GRADIENT,
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));
        Mat mask = new Mat();
        Imgproc.threshold(gradient, mask, EDGE_THRESHOLD, 255, Imgproc.THRESH_BINARY);
        gradient.release();
        int thickness = Math.max(1, inpainter.bgThickness);
        Mat band = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(thickness, thickness));
        Imgproc.dilate(mask, mask, band);

        // Background colour: the band filled in from around it, then blurred.
        Mat background = new Mat();
        if (Core.countNonZero(mask) > 0) {
            Photo.inpaint(color, mask, background, Math.max(1, inpainter.maxContextCount), Photo.INPAINT_TELEA);
        } else {
            color.copyTo(background);
        }
        if (inpainter.bgBlurSize > 0) {
            int k = inpainter.bgBlurSize * 2 + 1;
            Imgproc.GaussianBlur(background, background, new Size(k, k), 0);
        }
        // Background depth: the far side of each edge carried under the near side.
        Mat backgroundDepth = new Mat();
        Imgproc.erode(depth, backgroundDepth, band);
        band.release();

        float relief = GridMesher.RELIEF * inpainter.depthSqueeze;
        MeshModel model = new MeshModel();
        model.setImage(MeshModel.COLOR, color);
        model.setImage(MeshModel.DEPTH, depth);
        model.setImage(BACKGROUND, background);
        model.parts.add(GridMesher.build("mesh", MeshModel.COLOR, color.cols(), color.rows(), depth, relief, 0f));
        model.parts.add(GridMesher.build(BACKGROUND, BACKGROUND, color.cols(), color.rows(), backgroundDepth,
                relief, -BACKGROUND_GAP));
        model.frame((double) color.rows() / color.cols());

        if (inpainter.debug && inpainter.outputFolder != null) {
            File folder = new File(inpainter.outputFolder);
            folder.mkdirs();
            Imgcodecs.imwrite(new File(folder, "inpaint_mask.png").getAbsolutePath(), mask);
            Imgcodecs.imwrite(new File(folder, "inpaint_background.png").getAbsolutePath(), background);
            Imgcodecs.imwrite(new File(folder, "inpaint_background_depth.png").getAbsolutePath(), backgroundDepth);
        }
        mask.release();
        backgroundDepth.release();
        asset.setModel(model);
    }
}
