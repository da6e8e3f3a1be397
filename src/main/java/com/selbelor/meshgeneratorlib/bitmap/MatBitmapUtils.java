/*
 * Converts between Android bitmaps and OpenCV Mats and loads images resized to a requested size.
 * OpenCV code works in BGR or BGRA order while Utils.bitmapToMat and Utils.matToBitmap use RGBA,
 * so some helpers swap channel order on the way in or out. Mats a helper creates for its own use
 * are released in finally blocks, and the returned bitmap or Mat is new and belongs to the caller.
 * Most helpers log OpenCV failures and return null.
 */
package com.selbelor.meshgeneratorlib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public final class MatBitmapUtils {

    static {
        // OpenCV's Java bindings need this native library loaded before any Mat is made.
        System.loadLibrary("opencv_java4");
    }

    /**
     * Decodes the resource through OpenCV, then picks a path: a matching size, or both requests 0,
     * returns the decoded image unscaled; a source at least as large in both dimensions is shrunk
     * with INTER_AREA; otherwise INTER_CUBIC is used, which suits enlarging.
     */
    public static Bitmap loadResizedResource(Context context, int resourceId, int reqWidth, int reqHeight) {
        Mat src = null;
        Mat dst = null;
        Bitmap result = null;
        try {
            src = Utils.loadResource(context, resourceId);
            final Size srcSize = new Size(src.cols(), src.rows());

            final Size dstSize = computeTargetSize(((int) srcSize.width), ((int) srcSize.height), reqWidth, reqHeight);
            // With only one request 0, computeTargetSize returns the source size, so the image is
            // resized to its own size through one of the later branches.
            if (((int) srcSize.width) == reqWidth && ((int) srcSize.height == reqHeight) || (0 == reqWidth && 0 == reqHeight)) {
                return matToArgbBitmap(src);
            } else if ((int) srcSize.width >= reqWidth && (int) srcSize.height >= reqHeight) {
                dst = new Mat();
                Imgproc.resize(src, dst, dstSize, 0, 0, Imgproc.INTER_AREA);
            } else {
                dst = new Mat();
                Imgproc.resize(src, dst, dstSize, 0, 0, Imgproc.INTER_CUBIC);
            }
            result = matToArgbBitmap(dst);
            return result;
        } catch (Exception e) {
            Logger.d(e);
            return null;
        } finally {
            // Releasing src is fine even when it was returned, because matToArgbBitmap copies the
            // pixels into the bitmap.
            if (src != null) src.release();
            if (dst != null) dst.release();
        }
    }

    public static Bitmap loadResizedImage(String path, int reqWidth, int reqHeight) {
        Mat dst = null;
        Mat src = null;
        try {
            // Unlike the resource loader, this catches Throwable, so errors outside OpenCV, such
            // as a failed Bitmap.createBitmap, also end in a logged null.
            src = Imgcodecs.imread(path);
            final Size srcSize = new Size(src.cols(), src.rows());
            final Size dstSize = computeTargetSize(((int) srcSize.width), ((int) srcSize.height), reqWidth, reqHeight);
            if (((int) srcSize.width) == reqWidth && ((int) srcSize.height == reqHeight) || (0 == reqWidth && 0 == reqHeight)) {
                return matToArgbBitmap(src);
            } else if ((int) srcSize.width >= reqWidth && (int) srcSize.height >= reqHeight) {
                dst = new Mat();
                Imgproc.resize(src, dst, dstSize, 0, 0, Imgproc.INTER_AREA);
                return matToArgbBitmap(dst);
            } else {
                dst = new Mat();
                Imgproc.resize(src, dst, dstSize, 0, 0, Imgproc.INTER_CUBIC);
                return matToArgbBitmap(dst);
            }
        } catch (Throwable e) {
            Logger.d(e);
            return null;
        } finally {
            if (src != null) src.release();
            if (dst != null) dst.release();
        }
    }

    /**
     * Copies the Mat as it is into a new ARGB_8888 bitmap with no channel swap, so a BGR Mat comes
     * out with red and blue exchanged; matToArgbBitmap does the swap.
     */
    public static Bitmap matToBitmap(Mat src) {
        if (src == null) return null;
        try {
            final Bitmap bitmap = Bitmap.createBitmap(src.cols(), src.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(src, bitmap);
            return bitmap;
        } catch (CvException e) {
            Logger.d(e);
            return null;
        }
    }

    /**
     * return Mat (BGR or BGRA)
     *
     * @param src source bitmap
     */
    public static Mat bitmapToMat(Bitmap src) {
        Mat result = null;
        if (src == null) return null;

        Mat bitmapMat = new Mat();

        // Any channel count other than 3 or 4 throws; that exception is not a CvException, so it
        // leaves the method after bitmapMat is released in finally.
        Utils.bitmapToMat(src, bitmapMat);
        try {
            if (bitmapMat.channels() == 3) {
                result = new Mat();
                Imgproc.cvtColor(bitmapMat, result, Imgproc.COLOR_RGB2BGR);
            } else if (bitmapMat.channels() == 4) {
                result = new Mat();
                Imgproc.cvtColor(bitmapMat, result, Imgproc.COLOR_RGBA2BGRA);
            } else {
                throw new UnsupportedOperationException("invalid channel");
            }
        } catch (CvException e) {
            Logger.d(e);
        } finally {
            bitmapMat.release();
        }
        return result;
    }

    /**
     * With the flag false, returns the RGBA Mat from Utils.bitmapToMat unchanged, with no BGR
     * swap; with true, drops the alpha channel to give a 3-channel RGB Mat and frees the
     * intermediate.
     */
    public static Mat bitmapToBgraMat(Bitmap src, boolean unpreMultiply) {
        if (src == null) return null;

        Mat bitmapMat = new Mat();

        Utils.bitmapToMat(src, bitmapMat);
        if (unpreMultiply) {
            Mat result = new Mat();
            Imgproc.cvtColor(bitmapMat, result, Imgproc.COLOR_RGBA2RGB);
            bitmapMat.release();
            return result;
        } else {
            return bitmapMat;
        }

    }

    /**
     * A requested dimension of 1 keeps the aspect ratio from the other one: a 400x200 source with
     * request (1, 100) gets width 400*100/200 = 200. A 0 in either keeps the source size, and
     * integer division truncates, so 333x200 with (1, 100) gives width 166.
     */
    private static Size computeTargetSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int adjustWidth, adjustHeight;
        if (0 == dstWidth || 0 == dstHeight) {
            adjustWidth = srcWidth;
            adjustHeight = srcHeight;
        } else if (1 == dstWidth) {
            adjustWidth = srcWidth * dstHeight / srcHeight;
            adjustHeight = dstHeight;
        } else if (1 == dstHeight) {
            adjustWidth = dstWidth;
            adjustHeight = srcHeight * dstWidth / srcWidth;
        } else {
            adjustWidth = dstWidth;
            adjustHeight = dstHeight;
        }
        return new Size(adjustWidth, adjustHeight);
    }

    public static Bitmap alphaToBitmap(Bitmap src) {
        Mat result = null;
        if (src == null) return null;

        Mat bitmapMat = null;
        List<Mat> channels = new ArrayList<>();
        try {
            bitmapMat = bitmapToBgraMat(src, false);
            // Only a 4-channel Mat has alpha to copy; the alpha plane is repeated into all four
            // channels, giving a grey picture of the alpha whose own alpha is that same value.
            if (bitmapMat.channels() == 4) {
                Core.split(bitmapMat, channels);
                Mat alphaMat = channels.get(3);
                List<Mat> composite = new ArrayList<>();
                composite.add(alphaMat);
                composite.add(alphaMat);
                composite.add(alphaMat);
                composite.add(alphaMat);
                result = new Mat();
                Core.merge(composite, result);
                // result is released in finally after this call, which works because
                // matToRgbBitmap copies the pixels into a new bitmap.
                return matToRgbBitmap(result);
            } else {
                Logger.d(new IllegalArgumentException("No alpha"), "channels = %d", bitmapMat.channels());
            }
        } catch (CvException e) {
            Logger.d(e);
        } finally {
            if (bitmapMat != null) bitmapMat.release();
            // The alpha Mat is one of these split channels, so it is released here and not
            // separately.
            for (Mat channel : channels) channel.release();
            if (result != null) result.release();
        }
        return null;
    }

    public static Bitmap matToArgbBitmap(Mat src) {
        Mat dst = null;
        try {
            // Maps each OpenCV channel count to the order Utils.matToBitmap reads: grey is
            // expanded to three channels, and BGR and BGRA are swapped to RGB and RGBA.
            if (src.channels() == 1) {
                dst = new Mat();
                Imgproc.cvtColor(src, dst, Imgproc.COLOR_GRAY2RGB);
            } else if (src.channels() == 3) {
                dst = new Mat();
                Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGR2RGB);
            } else if (src.channels() == 4) {
                dst = new Mat();
                Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGRA2RGBA);
            }
            // other channel counts are converted as they are
            Mat image = dst != null ? dst : src;
            final Bitmap bitmap = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(image, bitmap);
            return bitmap;
        } catch (CvException e) {
            Logger.d(e);
            return null;
        } finally {
            if (dst != null) {
                dst.release();
            }
        }
    }

    private static Bitmap matToRgbBitmap(Mat src) {
        Mat dst = null;
        try {
            // Unlike matToArgbBitmap, no red/blue swap happens: a 3-channel input only gains an
            // alpha channel, and a 4-channel input, such as the merged alpha planes from
            // alphaToBitmap, is passed through.
            if (src.channels() == 1) {
                dst = new Mat();
                Imgproc.cvtColor(src, dst, Imgproc.COLOR_GRAY2RGB);
            } else if (src.channels() == 3) {
                dst = new Mat();
                Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGR2BGRA);
            }
            // other channel counts are converted as they are
            Mat image = dst != null ? dst : src;
            final Bitmap bitmap = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(image, bitmap);
            return bitmap;
        } catch (CvException e) {
            Logger.d(e);
            return null;
        } finally {
            if (dst != null) {
                dst.release();
            }
        }
    }
}
