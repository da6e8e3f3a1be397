// Stand-in for Firebase ML Kit Vision (com.google.firebase:firebase-ml-vision), which is not served: face detector
// settings. The stand-in detector reads only the contour mode.
package com.google.firebase.ml.vision.face;

public final class FirebaseVisionFaceDetectorOptions {
    public static final int FAST = 1;
    public static final int ACCURATE = 2;
    public static final int NO_CONTOURS = 1;
    public static final int ALL_CONTOURS = 2;

    private final int contourMode;

    private FirebaseVisionFaceDetectorOptions(int contourMode) {
        this.contourMode = contourMode;
    }

    boolean hasContours() {
        return contourMode == ALL_CONTOURS;
    }

    public static final class Builder {
        private int contourMode = NO_CONTOURS;

        /** Not kept: the stand-in detector has one speed. */
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setContourMode(int contourMode) {
            this.contourMode = contourMode;
            return this;
        }

        public FirebaseVisionFaceDetectorOptions build() {
            return new FirebaseVisionFaceDetectorOptions(contourMode);
        }
    }
}
