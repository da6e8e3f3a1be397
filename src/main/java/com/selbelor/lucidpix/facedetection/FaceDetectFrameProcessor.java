/*
 * Counts faces in camera frames with a fast ML Kit face detector and reports the count to a
 * listener. process runs per frame; an AtomicBoolean set before detection and cleared in both the
 * success and failure callbacks drops frames while one detection is in flight, so only one frame
 * is analysed at a time. Frame bytes are described as NV21 with the frame's rotation mapped to
 * Firebase constants. release closes the detector and drops the listener; after it, process
 * returns at once.
 */
package com.selbelor.lucidpix.facedetection;

import timber.log.Timber;

import android.graphics.ImageFormat;

import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FaceDetectFrameProcessor implements FrameProcessor {

    private FirebaseVisionFaceDetector detector;
    private FaceDetectedListener listener;

    /**
     * Set by process and cleared by the detection callbacks, which need not run on the thread that
     * called process.
     */
    private AtomicBoolean processing;

    public FaceDetectFrameProcessor(FaceDetectedListener listener) {
        FirebaseVisionFaceDetectorOptions options = new FirebaseVisionFaceDetectorOptions.Builder()
                .setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST)
                .build();

        detector = FirebaseVision.getInstance()
                .getVisionFaceDetector(options);

        this.listener = listener;
        processing = new AtomicBoolean(false);
    }

    /**
     * Clearing the flag on failure matters: if it stayed true, every later frame would be skipped.
     */
    private void onDetectionError(Exception e) {
        Timber.d(e, "FaceDetectFrameProcessor detectInImage");

        processing.set(false);
    }

    private void onDetectionSuccess(List faces) {
        // The listener is null after release, while a detection submitted earlier may still
        // complete.
        if (listener != null) {
            listener.onFaceDetected(faces.size());
        }

        processing.set(false);
    }

    /**
     * Synchronized with process so the detector can't be closed while a frame is being submitted.
     */
    public final synchronized void release() {
        Timber.d("FaceDetectFrameProcessor: release");

        if (detector != null) {
            try {
                detector.close();
            }
            catch (IOException e) {
                Timber.d(e);
            }
            // A null detector is what makes process return early from now on.
            detector = null;
        }

        if (listener != null) {
            listener = null;
        }
    }

    @Override
    public final synchronized void process(Frame frame) {
        if (detector == null) {
            Timber.d("mFaceDetector is not ready");
            return;
        }

        if (processing.get()) {
            return;
        }

        // Reading the frame can throw; the catch below skips that frame without touching the
        // processing flag.
        byte[] byteArray;
        FirebaseVisionImageMetadata metadata;
        try {
            byteArray = frame.getData();

            FirebaseVisionImageMetadata.Builder builder = new FirebaseVisionImageMetadata.Builder()
                    .setWidth(frame.getSize().getWidth())
                    .setHeight(frame.getSize().getHeight())
                    .setFormat(ImageFormat.NV21);
            metadata = builder
                    .setRotation(degreesToFirebaseRotation(frame.getRotation()))
                    .build();
        }
        catch (RuntimeException e) {
            Timber.e(e, "FaceDetectFrameProcessor: frame data error");
            return;
        }

        // Empty buffers are rejected before the flag is set, so the flag is never left true with
        // no detection pending.
        if (byteArray.length == 0) {
            Timber.e(new Exception("FaceDetectFrameProcessor empty data"));
            return;
        }

        // Set before submitting, so frames arriving during detection are dropped by the check
        // above.
        processing.set(true);

        FirebaseVisionImage image = FirebaseVisionImage.fromByteArray(byteArray, metadata);

        detector.detectInImage(image)
                .addOnSuccessListener((faces) ->{
                    onDetectionSuccess(faces);
                })
                .addOnFailureListener((Exception e) -> {
                    onDetectionError(e);
                });
    }

    /**
     * Converts a frame rotation in degrees to the matching Firebase rotation constant.
     */
    private int degreesToFirebaseRotation(int degrees) {
        switch (degrees) {
            case 0:
                return FirebaseVisionImageMetadata.ROTATION_0;
            case 90:
                return FirebaseVisionImageMetadata.ROTATION_90;
            case 180:
                return FirebaseVisionImageMetadata.ROTATION_180;
            case 270:
                return FirebaseVisionImageMetadata.ROTATION_270;
            // Any other angle, e.g. 45, is logged and mapped to 0 so detection still runs.
            default:
                Timber.e(new IllegalArgumentException(
                        "degreesToFirebaseRotation: " + degrees));
                return 0;
        }
    }

    /**
     * onFaceDetected receives the number of faces found, which can be 0.
     */
    public interface FaceDetectedListener {

        void onFaceDetected(int faceCount);
    }
}
