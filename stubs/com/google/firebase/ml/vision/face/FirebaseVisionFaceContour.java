// Stand-in for Firebase ML Kit Vision (com.google.firebase:firebase-ml-vision), which is not served: the points of one
// outline of a face (eye, nose, lip...), numbered as ML Kit numbers them.
package com.google.firebase.ml.vision.face;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseVisionFaceContour {
    private final List<FirebaseVisionPoint> points;

    FirebaseVisionFaceContour(List<FirebaseVisionPoint> points) {
        this.points = points;
    }

    /** A new list on every call, so a caller may add to it. */
    public List<FirebaseVisionPoint> getPoints() {
        return new ArrayList<>(points);
    }
}
