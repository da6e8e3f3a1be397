// Stand-in for CameraView (com.otaliastudios:cameraview), whose camera can't run here: one preview frame (NV21 bytes,
// its rotation in degrees and its size). Whoever plays the camera builds frames with the constructor.
package com.otaliastudios.cameraview.frame;

import com.otaliastudios.cameraview.size.Size;

public class Frame {
    private final byte[] data;
    private final int rotation;
    private final Size size;

    public Frame(byte[] data, int rotation, Size size) {
        this.data = data;
        this.rotation = rotation;
        this.size = size;
    }

    public byte[] getData() {
        ensureHasContent();
        return data;
    }

    public int getRotation() {
        ensureHasContent();
        return rotation;
    }

    public Size getSize() {
        ensureHasContent();
        return size;
    }

    private void ensureHasContent() {
        if (data == null) {
            throw new IllegalStateException("Frame has no content");
        }
    }
}
