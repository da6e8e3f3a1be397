/*
 * Contract for face analysis on bitmaps: a yes/no face check, face contour extraction, and
 * releasing resources.
 */
package com.selbelor.lucidpix.facedetection.detector;

import android.graphics.Bitmap;

import com.selbelor.lucidpix.facedetection.model.FaceContour;

import io.reactivex.Observable;

public interface FaceDetector {
    Observable<Boolean> hasQualifiedFace(Bitmap bitmap);

    void close();

    Observable<FaceContour> getContour(Bitmap bitmap);
}
