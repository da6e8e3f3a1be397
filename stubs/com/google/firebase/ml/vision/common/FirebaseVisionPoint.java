// Stand-in for Firebase ML Kit Vision (com.google.firebase:firebase-ml-vision), which is not served: a point of a face
// contour, in pixels of the image the face was found in.
package com.google.firebase.ml.vision.common;

public final class FirebaseVisionPoint {
    private final Float x;
    private final Float y;

    public FirebaseVisionPoint(Float x, Float y) {
        this.x = x;
        this.y = y;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }
}
