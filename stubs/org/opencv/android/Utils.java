// Stand-in for org.opencv.android.Utils (OpenCV's Android-only helper, whose natives need the Android
// bitmap library): converts between android.graphics.Bitmap and org.opencv.core.Mat through the
// Bitmap's pixels, with the same layouts as OpenCV's (bitmapToMat gives CV_8UC4 RGBA; matToBitmap
// takes CV_8UC1 gray, CV_8UC3 RGB or CV_8UC4 RGBA of the bitmap's size). Only the members the app calls.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;

import com.selbelor.meshgeneratorlib.shadows.OpenCvNatives;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

public class Utils {

    static {
        OpenCvNatives.load();
    }

    /** Decodes a raw or drawable resource to a BGR Mat, as OpenCV's loadResource does. */
    public static Mat loadResource(Context context, int resourceId) throws IOException {
        InputStream is = context.getResources().openRawResource(resourceId);
        ByteArrayOutputStream os = new ByteArrayOutputStream(is.available());
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
        is.close();
        MatOfByte encoded = new MatOfByte(os.toByteArray());
        Mat decoded = Imgcodecs.imdecode(encoded, Imgcodecs.IMREAD_COLOR);
        encoded.release();
        return decoded;
    }

    /** Bitmap (ARGB_8888 or RGB_565) to a CV_8UC4 RGBA Mat of the same size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null) throw new IllegalArgumentException("bmp == null");
        if (mat == null) throw new IllegalArgumentException("mat == null");
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat into a bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat == null) throw new IllegalArgumentException("mat == null");
        if (bmp == null) throw new IllegalArgumentException("bmp == null");
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int type = mat.type();
        if (mat.rows() != height || mat.cols() != width
                || (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4)) {
            throw new CvException("matToBitmap: Mat " + mat + " does not fit a " + width + "x" + height
                    + " bitmap");
        }
        Mat src = mat.isContinuous() ? mat : mat.clone();
        int channels = src.channels();
        byte[] data = new byte[width * height * channels];
        src.get(0, 0, data);
        if (src != mat) src.release();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r, g, b, a;
            if (channels == 1) {
                r = g = b = data[i] & 0xff;
                a = 0xff;
            } else {
                r = data[i * channels] & 0xff;
                g = data[i * channels + 1] & 0xff;
                b = data[i * channels + 2] & 0xff;
                a = channels == 4 ? data[i * channels + 3] & 0xff : 0xff;
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
