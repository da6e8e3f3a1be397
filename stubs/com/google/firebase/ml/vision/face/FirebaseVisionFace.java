// Stand-in for Firebase ML Kit Vision (com.google.firebase:firebase-ml-vision), which is not served: one face the
// stand-in detector found. Its contours are laid out inside the bounding box from the usual proportions of a frontal
// face (eyes at 40% of the height, nose bottom near 63%, mouth near 78%); without contour mode every contour is empty.
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseVisionFace {
    // ML Kit's contour numbers, for the outlines laid out here.
    private static final int LEFT_EYE = 7;
    private static final int RIGHT_EYE = 8;
    private static final int UPPER_LIP_TOP = 9;
    private static final int LOWER_LIP_BOTTOM = 12;
    private static final int NOSE_BRIDGE = 13;
    private static final int NOSE_BOTTOM = 14;

    private final Rect boundingBox;
    private final boolean withContours;

    FirebaseVisionFace(Rect boundingBox, boolean withContours) {
        this.boundingBox = boundingBox;
        this.withContours = withContours;
    }

    public Rect getBoundingBox() {
        return new Rect(boundingBox);
    }

    public FirebaseVisionFaceContour getContour(int contourType) {
        if (!withContours) {
            return new FirebaseVisionFaceContour(Collections.emptyList());
        }
        float left = boundingBox.left;
        float top = boundingBox.top;
        float w = boundingBox.width();
        float h = boundingBox.height();
        float cx = left + w / 2f;
        List<FirebaseVisionPoint> points = new ArrayList<>();
        switch (contourType) {
            case LEFT_EYE:
                // The subject's left eye is on the right of an unmirrored picture.
                addEllipse(points, left + 0.7f * w, top + 0.4f * h, 0.1f * w, 0.04f * h, 16);
                break;
            case RIGHT_EYE:
                addEllipse(points, left + 0.3f * w, top + 0.4f * h, 0.1f * w, 0.04f * h, 16);
                break;
            case NOSE_BRIDGE:
                points.add(point(cx, top + 0.4f * h));
                points.add(point(cx, top + 0.6f * h));
                break;
            case NOSE_BOTTOM:
                points.add(point(cx - 0.08f * w, top + 0.62f * h));
                points.add(point(cx, top + 0.65f * h));
                points.add(point(cx + 0.08f * w, top + 0.62f * h));
                break;
            case UPPER_LIP_TOP:
                addArc(points, cx, top + 0.75f * h, 0.18f * w, -0.02f * h, 11);
                break;
            case LOWER_LIP_BOTTOM:
                addArc(points, cx, top + 0.78f * h, 0.17f * w, 0.06f * h, 9);
                break;
            default:
                break;
        }
        return new FirebaseVisionFaceContour(points);
    }

    private static void addEllipse(List<FirebaseVisionPoint> points, float cx, float cy, float rx, float ry,
                                   int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI + 2 * Math.PI * i / count;
            points.add(point(cx + (float) (rx * Math.cos(angle)), cy + (float) (ry * Math.sin(angle))));
        }
    }

    /** From cx - halfWidth to cx + halfWidth, bulging by sag at the middle (down when positive). */
    private static void addArc(List<FirebaseVisionPoint> points, float cx, float y, float halfWidth, float sag,
                               int count) {
        for (int i = 0; i < count; i++) {
            float t = -1f + 2f * i / (count - 1);
            points.add(point(cx + t * halfWidth, y + sag * (1 - t * t)));
        }
    }

    private static FirebaseVisionPoint point(float x, float y) {
        return new FirebaseVisionPoint(x, y);
    }
}
