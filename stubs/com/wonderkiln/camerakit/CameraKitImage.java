// Stand-in for CameraKit (com.wonderkiln:camerakit), whose camera can't run here: the picture a capture delivers,
// a plain generated picture (a sky-to-ground gradient with a skin-toned oval in the middle) as a JPEG. Like the
// app's camera view, cropped to the frames' portrait shape (1 wide by 1.21 high), here 1920x2324, so a capture
// decoded at a frame's size is the frame's size.
package com.wonderkiln.camerakit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;

public class CameraKitImage {

    private final byte[] jpeg = toJpeg(generatePicture(1920, 2324));

    public byte[] getJpeg() {
        return jpeg;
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
