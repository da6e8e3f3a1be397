/*
 * Holds a native glTF asset with its width and height, reports its size and releases the asset.
 */
package com.selbelor.meshgeneratorlib;

public class ModelResult {

    public GLTFAsset mGltfAsset;

    public int mWidth, mHeight;

    public ModelResult(GLTFAsset gltfAsset) {
        mGltfAsset = gltfAsset;
    }

    public int getByteCount() {
        // Eight bytes for the two int dimensions plus the total size reported by the native asset.
        return 4 + 4 + mGltfAsset.nativeGetTotalSize(mGltfAsset.handle);
    }

    public void release() {
        if (mGltfAsset != null) {
            mGltfAsset.release();
            mGltfAsset = null;
        }

    }

}
