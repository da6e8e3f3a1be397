package com.selbelor.lucidpix.facedetection.model;

import android.graphics.PointF;

import java.util.List;

/**
 * When no face was found, the lists are null and both sizes are 0.
 */
public final class FaceContour {

    public int imageWidth;
    public int imageHeight;
    public List<PointF> leftEye;
    public List<PointF> rightEye;
    public List<PointF> nose;
    public List<PointF> lips;
}
