// Robolectric stand-in for the native side (library mesh_generator) of
// com.selbelor.meshgeneratorlib.MeshSession: builds a grid mesh from a colour picture and its depth
// map and hands it out as a glTF asset, as glTF JSON bytes, and its depth map.
package com.selbelor.meshgeneratorlib.shadows;

import com.selbelor.meshgeneratorlib.MeshSession;

import java.nio.charset.StandardCharsets;

import org.opencv.core.Mat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MeshSession.class)
public class ShadowMeshSession {

    /** What one native session holds: the last mesh built and the depth map it was built from. */
    static final class Session {
        MeshModel model;
        Mat depth;

        void release() {
            if (model != null) model.release();
            if (depth != null) depth.release();
            model = null;
            depth = null;
        }
    }

    /** Stands in for System.loadLibrary("mesh_generator"), which brings OpenCV along. */
    @Implementation
    protected static void __staticInitializer__() {
        OpenCvNatives.load();
    }

    @Implementation
    protected long nativeInit() {
        return NativeObjects.put(new Session());
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Session session = NativeObjects.get(handle, Session.class);
        if (session != null) {
            NativeObjects.remove(handle);
            session.release();
        }
    }

    /**
     * rgbaAddr: the colour picture (RGBA); depthRgbaAddr: its depth map (RGB, bright = near). The
     * mesh is textured with the picture; with isGenerateTexture the texture is also written as the
     * asset's revised image (type 3).
     */
    @Implementation
    protected void nativeProcessSingleDepth(long handle, long rgbaAddr, long depthRgbaAddr, boolean isGenerateTexture) {
        Session session = NativeObjects.get(handle, Session.class);
        if (session == null) {
            return;
        }
        Mat rgba = new BorrowedMat(rgbaAddr);
        Mat depthRgb = new BorrowedMat(depthRgbaAddr);
        session.release();

        Mat color = GridMesher.toBgr(rgba);
        Mat depth = GridMesher.toGray(depthRgb);
        MeshModel model = new MeshModel();
        model.setImage(MeshModel.COLOR, color);
        model.setImage(MeshModel.DEPTH, depth.clone());
        if (isGenerateTexture) {
            model.setImage(MeshModel.REVISED, color.clone());
        }
        model.parts.add(GridMesher.build("mesh", MeshModel.COLOR, color.cols(), color.rows(), depth,
                GridMesher.RELIEF, 0f));
        model.frame((double) color.rows() / color.cols());
        session.model = model;
        session.depth = depth;
    }

    /** Copies the session's mesh into the GLTFAsset behind assetHandle. */
    @Implementation
    protected void nativeGetGLTFAsset(long handle, long assetHandle) {
        Session session = NativeObjects.get(handle, Session.class);
        ShadowGLTFAsset.Asset asset = NativeObjects.get(assetHandle, ShadowGLTFAsset.Asset.class);
        if (session == null || session.model == null || asset == null) {
            return;
        }
        asset.setModel(session.model.copy());
    }

    /** The session's mesh as glTF JSON (UTF-8); empty before a mesh was built. */
    @Implementation
    protected byte[] nativeGetGLTFArray(long handle) {
        Session session = NativeObjects.get(handle, Session.class);
        if (session == null || session.model == null) {
            return new byte[0];
        }
        return GltfCodec.write(session.model).getBytes(StandardCharsets.UTF_8);
    }

    /** The depth map the mesh was built from, one 8-bit gray channel. */
    @Implementation
    protected void nativeExportResultDepthMap(long handle, long ptr) {
        Session session = NativeObjects.get(handle, Session.class);
        if (session == null || session.depth == null) {
            return;
        }
        session.depth.copyTo(new BorrowedMat(ptr));
    }
}
