// Stand-in for Firebase ML Kit Vision (com.google.firebase:firebase-ml-vision), which is not served: describes a raw
// camera buffer (size and format; the rotation is taken and not kept).
package com.google.firebase.ml.vision.common;

public final class FirebaseVisionImageMetadata {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final int width;
    private final int height;
    private final int format;

    private FirebaseVisionImageMetadata(Builder builder) {
        this.width = builder.width;
        this.height = builder.height;
        this.format = builder.format;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getFormat() {
        return format;
    }

    public static final class Builder {
        private int width;
        private int height;
        private int format;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        /** Not kept: the detector works on the buffer as given. */
        public Builder setRotation(int rotation) {
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Image width and height must be positive");
            }
            return new FirebaseVisionImageMetadata(this);
        }
    }
}
