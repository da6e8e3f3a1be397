// Stand-in for CameraKit (com.wonderkiln:camerakit), whose camera can't run here: the picture a capture delivers.
// A capture made with the no-argument constructor returns the JPEG of the picture file named by the system property
// "lucidpix.camera.picture" (re-encoded to JPEG when the file is another image format); without that setting, or
// when the file can't be read, it returns a plain generated picture (a 1280x960 sky-to-ground gradient with a
// skin-toned oval in the middle).
package com.wonderkiln.camerakit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CameraKitImage {
    public static final String PICTURE_PROPERTY = "lucidpix.camera.picture";

    private final byte[] jpeg;

    /** A capture from the stand-in camera. */
    public CameraKitImage() {
        this(capture());
    }

    public CameraKitImage(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    public byte[] getJpeg() {
        return jpeg;
    }

    private static byte[] capture() {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path != null && !path.isEmpty()) {
            byte[] bytes = readPicture(new File(path));
            if (bytes != null) {
                return bytes;
            }
        }
        return toJpeg(generatePicture(1280, 960));
    }

    private static byte[] readPicture(File file) {
        if (!file.isFile()) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
        // A JPEG starts with the SOI marker FF D8.
        if (bytes.length > 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) {
            return bytes;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap == null ? null : toJpeg(bitmap);
    }

    private static Bitmap generatePicture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, 0, height,
                Color.rgb(120, 170, 230), Color.rgb(70, 110, 60), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        paint.setColor(Color.rgb(224, 172, 140));
        float faceWidth = width * 0.3f;
        float faceHeight = faceWidth * 1.3f;
        canvas.drawOval(new RectF((width - faceWidth) / 2f, (height - faceHeight) / 2f,
                (width + faceWidth) / 2f, (height + faceHeight) / 2f), paint);
        return bitmap;
    }

    private static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
