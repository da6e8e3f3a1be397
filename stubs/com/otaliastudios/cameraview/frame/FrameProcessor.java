// Stand-in for CameraView (com.otaliastudios:cameraview), whose camera can't run here: receives preview frames.
package com.otaliastudios.cameraview.frame;

public interface FrameProcessor {
    void process(Frame frame);
}
