/*
 * Photo of type 3, built from a glTF file path. Its RGB, depth and revised RGB images are cached
 * as image.jpg, depth.jpg and revised.jpg in a per-item folder under gltf_image_cache in the
 * download directory. prepareCacheImages first looks for those files; if any is missing, it loads
 * the glTF through GLTFAsset, extracts the images and writes them out. Until that runs, the three
 * path getters return null on a newly constructed instance, while an instance restored from a
 * Parcel keeps the paths that were written. Deletion removes the glTF and the cached files but
 * reports only the glTF result.
 */
package com.selbelor.lucidpix.model.photo;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.meshgeneratorlib.bitmap.MatBitmapUtils;

import java.io.File;

import org.opencv.core.Mat;

import timber.log.Timber;

public class GltfPhoto extends AbstractPhoto {
    public String gltfPath;
    public String tempImagePath;
    private String tempDepthPath;
    private String tempRevisedImagePath;

    public GltfPhoto(String gltfPath, long timestamp) {
        // New instances start flagged.
        super(3, timestamp, true);
        this.gltfPath = gltfPath;
    }

    /**
     * Returns the cached image path, not the glTF path, so it stays null until prepareCacheImages
     * has found or written image.jpg.
     */
    @Override
    public final String getRgbPath() {
        return this.tempImagePath;
    }

    public static final Creator<GltfPhoto> CREATOR = new Creator<GltfPhoto>() {
        @Override
        public GltfPhoto createFromParcel(Parcel source) {
            return new GltfPhoto(source);
        }

        @Override
        public GltfPhoto[] newArray(int size) {
            return new GltfPhoto[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final String getDepthPath() {
        return this.tempDepthPath;
    }

    @Override
    public final String getRevisedRgbPath() {
        return this.tempRevisedImagePath;
    }

    /**
     * Reads the glTF path and the three cache paths after the base fields, in the order
     * writeToParcel uses.
     */
    public GltfPhoto(Parcel in) {
        super(in);
        this.gltfPath = in.readString();
        this.tempImagePath = in.readString();
        this.tempDepthPath = in.readString();
        this.tempRevisedImagePath = in.readString();
    }

    @Override
    public boolean deleteFiles() {
        // Only the glTF deletion decides the result; the outcome of deleting the cached files is
        // discarded.
        final boolean gltf = FileUtils.deleteFile(this.gltfPath);
        FileUtils.deleteFile(this.tempImagePath);
        FileUtils.deleteFile(this.tempDepthPath);
        FileUtils.deleteFile(this.tempRevisedImagePath);
        return gltf;
    }

    public final void prepareCacheImages() {
        // The folder is named after the glTF file's base name, so two glTF files with the same
        // base name share one cache folder.
        final String itemName = FileUtils.getBaseName(this.gltfPath);
        File root = AppStorage.getInstance().getDownloadDir();

        // prepare image cache directory
        File imageCacheDir = new File(root, "gltf_image_cache");
        // mkdirs can fail without throwing, so the following check decides whether the folder is
        // usable.
        if (!imageCacheDir.exists()) {
            imageCacheDir.mkdirs();
        }
        if (imageCacheDir.exists() && imageCacheDir.isDirectory() && imageCacheDir.canWrite()) {
            // do nothing
        } else {
            imageCacheDir = null;
        }

        // prepare gltf image directory
        File tempDir = new File(imageCacheDir, itemName);

        // create if not exist
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        // get files in gltf dir.
        File[] files = tempDir.listFiles(File::isFile);
        if (files == null) {
            Timber.e(new Exception("prepareCacheImages null files"));
            return;
        }

        // Other file names are ignored, and a matching name overwrites any path carried over from
        // a Parcel.
        for (File file : files) {
            if (file.getName().equals("image.jpg")) {
                this.tempImagePath = file.getAbsolutePath();
            } else if (file.getName().equals("depth.jpg")) {
                this.tempDepthPath = file.getAbsolutePath();
            } else if (file.getName().equals("revised.jpg")) {
                this.tempRevisedImagePath = file.getAbsolutePath();
            }
        }

        // if not exist, extract data from gltf file.
        if ((!FileUtils.fileExists(this.tempImagePath))
                || (!FileUtils.fileExists(this.tempDepthPath))
                || !FileUtils.fileExists(this.tempRevisedImagePath)) {
            Timber.d("prepareCacheImages: extractTempImages");
            // The asset is released on every exit after this point, including the early return
            // when loading fails.
            final GLTFAsset gltfAsset = new GLTFAsset();
            // load gltf asset
            if (!gltfAsset.loadGltfFile(new File(this.gltfPath))) {
                Timber.d("extractTempImages: load gltf failed");
                gltfAsset.release();
                return;
            }
            // get rgb bitmap from gltf, and save into a file.
            Bitmap rgbBitmap = gltfAsset.getColorImage();
            File rgbFile = new File(tempDir, "image.jpg");
            if (rgbBitmap != null) {
                BitmapUtils.saveBitmap(rgbBitmap, rgbFile);
                this.tempImagePath = rgbFile.getAbsolutePath();
            } else {
                Timber.e(new Exception("extractTempImages: failed to get rgb image"));
            }
            // get depth bitmap from gltf, and save into a file.
            Bitmap depthBitmap = gltfAsset.getSecondaryImage();
            if (depthBitmap != null) {
                File depthFile = new File(tempDir, "depth.jpg");
                BitmapUtils.saveBitmap(depthBitmap, depthFile);
                this.tempDepthPath = depthFile.getAbsolutePath();
            } else {
                Timber.e(new Exception("extractTempImages: failed to get depthmap image"));
            }
            // get revised rgb mat from gltf, and convert mat to bitmap, then save into a file
            Bitmap revisedRgbBitmap = null;
            // The Mat is released on both branches, and the bitmap conversion runs before the
            // release so that it reads valid data.
            Mat revisedMat = new Mat();
            boolean getRevised = gltfAsset.nativeGetImage(gltfAsset.handle, revisedMat.getNativeObjAddr(), 3);
            if (getRevised) {
                revisedRgbBitmap = MatBitmapUtils.matToArgbBitmap(revisedMat);
                revisedMat.release();
            } else {
                revisedMat.release();
            }
            // When no revised bitmap is available, the original RGB bitmap is saved as revised.jpg
            // and the revised path is set to the RGB path, so getRevisedRgbPath then returns the
            // same value as getRgbPath.
            if (revisedRgbBitmap != null) {
                File revisedRgbFile = new File(tempDir, "revised.jpg");
                BitmapUtils.saveBitmap(revisedRgbBitmap, revisedRgbFile);
                this.tempRevisedImagePath = revisedRgbFile.getAbsolutePath();
            } else {
                Timber.d("extractTempImages: failed to get revised rgb image, use original rgb image");
                File revisedRgbFile = new File(tempDir, "revised.jpg");
                BitmapUtils.saveBitmap(rgbBitmap, revisedRgbFile);
                this.tempRevisedImagePath = this.tempImagePath;
            }
            // release gltf asset
            gltfAsset.release();
        }
    }

    @Override
    public String toString() {
        return "GltfPhoto{" +
                "mGltfPath='" + (gltfPath == null ? "null" : gltfPath) + '\'' +
                ", mTempImagePath='" + (tempImagePath == null ? "null" : tempImagePath) + '\'' +
                ", mTempDepthPath='" + (tempDepthPath == null ? "null" : tempDepthPath) + '\'' +
                ", mTempRevisedImagePath='" + (tempRevisedImagePath == null ? "null" : tempRevisedImagePath) + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.gltfPath);
        dest.writeString(this.tempImagePath);
        dest.writeString(this.tempDepthPath);
        dest.writeString(this.tempRevisedImagePath);
    }
}
