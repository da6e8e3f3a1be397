/*
 * Finds faces in still bitmaps with an accurate, all-contours ML Kit detector and turns the result
 * into either a boolean or a FaceContour of normalized landmark points. Both public calls return a
 * default result at once for null bitmaps or ones under 480x360 in either orientation; otherwise
 * they go through detectFaces, which wraps the callback-based detection Task in an Observable that
 * emits one Optional and completes. The Optional holds the first face big enough relative to the
 * image, or nothing; failed detections also yield an empty Optional rather than an error. close
 * nulls the detector, so detection calls belong before it.
 */
package com.selbelor.lucidpix.facedetection.detector;

import timber.log.Timber;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;
import com.selbelor.lucidpix.facedetection.model.FaceContour;
import com.selbelor.lucidpix.rxutil.Optional;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MlKitFaceDetector implements FaceDetector {

    private FirebaseVisionFaceDetector detector;

    public MlKitFaceDetector() {
        FirebaseVisionFaceDetectorOptions options =
                new FirebaseVisionFaceDetectorOptions.Builder()
                        .setPerformanceMode(FirebaseVisionFaceDetectorOptions.ACCURATE)
                        .setContourMode(FirebaseVisionFaceDetectorOptions.ALL_CONTOURS)
                        .build();

        detector = FirebaseVision.getInstance()
                .getVisionFaceDetector(options);
    }

    /**
     * An empty result gives a FaceContour with zero sizes and null lists, the same default the
     * public call uses for rejected bitmaps.
     */
    private FaceContour toContour(Bitmap bitmap, Optional<FirebaseVisionFace> detectionResult)
            throws Exception {

        if (detectionResult.isEmpty()) {
            Timber.d("no face for contour");
            return new FaceContour();
        }

        FirebaseVisionFace face = detectionResult.getValue();

        int inputImageWidth = bitmap.getWidth();
        int inputImageHeight = bitmap.getHeight();

        FaceContour faceContour = new FaceContour();
        faceContour.imageWidth = inputImageWidth;
        faceContour.imageHeight = inputImageHeight;

        // Contour types: 7 and 8 are the eyes, 14 and 13 the nose, 9 and 12 the outer lip edges
        List<FirebaseVisionPoint> leftEye = face.getContour(7)
                .getPoints();
        List<FirebaseVisionPoint> rightEye = face.getContour(8)
                .getPoints();
        List<FirebaseVisionPoint> nose = face.getContour(14)
                .getPoints();
        List<FirebaseVisionPoint> noseBridge = face.getContour(13)
                .getPoints();
        List<FirebaseVisionPoint> lips = face.getContour(9)
                .getPoints();
        List<FirebaseVisionPoint> bottomLips = face.getContour(12)
                .getPoints();
        // The nose list ends with the bridge points and the lips list with the bottom lip points,
        // so each feature is one list.
        nose.addAll(noseBridge);
        lips.addAll(bottomLips);

        faceContour.leftEye = toNormalizedPoints(leftEye, inputImageWidth, inputImageHeight);
        faceContour.rightEye = toNormalizedPoints(rightEye, inputImageWidth, inputImageHeight);
        faceContour.nose = toNormalizedPoints(nose, inputImageWidth, inputImageHeight);
        faceContour.lips = toNormalizedPoints(lips, inputImageWidth, inputImageHeight);

        return faceContour;
    }

    private static Boolean isFaceDetected(Optional detectionResult) throws Exception {
        return !detectionResult.isEmpty();
    }

    /**
     * Divides pixel coordinates by the image size, e.g. (240, 90) in a 480x360 image becomes (0.5,
     * 0.25); points inside the image fall in 0..1.
     */
    private static List<PointF> toNormalizedPoints(List<FirebaseVisionPoint> points,
            int imageWidth, int imageHeight) {
        List<PointF> targetPoints = new ArrayList<>(points.size());
        PointF targetPoint;
        for (FirebaseVisionPoint point : points) {
            targetPoint = new PointF(point.getX() / imageWidth, point.getY() / imageHeight);
            targetPoints.add(targetPoint);
        }

        return targetPoints;
    }

    /**
     * Emits exactly one Optional then completes on each path. Example: a 640x480 bitmap with
     * minRatio 0.2 gives 128x96 and minSize 96, so a 100x80 face qualifies because its width
     * reaches 96.
     */
    private void detectQualifiedFace(Bitmap bitmap, float minRatio, ObservableEmitter emitter)
            throws Exception {
        FirebaseVisionImage detectImage = FirebaseVisionImage.fromBitmap(bitmap);
        final int width = detectImage.getBitmap().getWidth();
        final int height = detectImage.getBitmap().getHeight();
        // The int casts truncate, e.g. 0.2 of 481 gives 96.
        final int originRectWidth = (int) (width * minRatio);
        final int originRectHeight = (int) (height * minRatio);
        final int minSize = Math.min(originRectWidth, originRectHeight);

        Timber.d("hasQualifyFaceRx image: %dx%d, minSize: %dx%d", width, height, originRectWidth,
                originRectHeight);

        detector.detectInImage(detectImage)
                .addOnCompleteListener(new OnCompleteListener<List<FirebaseVisionFace>>() {
                    @Override
                    public final void onComplete(Task<List<FirebaseVisionFace>> task) {
                        // A failed task becomes an empty Optional, so callers see "no face" rather
                        // than an error.
                        if (!task.isSuccessful()) {
                            Timber.e(task.getException(), "detectInImage error");
                            emitter.onNext(new Optional(null));
                            emitter.onComplete();
                            return;
                        }
                        List<FirebaseVisionFace> faces = task.getResult();
                        if (faces == null || faces.isEmpty()) {
                            Timber.d("detectInImage result no face");
                            emitter.onNext(new Optional(null));
                            emitter.onComplete();
                            return;
                        }

                        Timber.d("detectInImage success: %d", faces.size());

                        // The first qualifying face in result order wins; the rest are ignored.
                        // Either box side reaching minSize is enough.
                        for (FirebaseVisionFace face : faces) {
                            int boxWidth = face.getBoundingBox().width();
                            int boxHeight = face.getBoundingBox().height();

                            Timber.d("face boundingbox: %dx%d", boxWidth, boxHeight);
                            if (boxWidth >= minSize || boxHeight >= minSize) {
                                emitter.onNext(new Optional(face));
                                emitter.onComplete();
                                return;
                            }
                        }
                        Timber.e(new Exception("no qualified faces"));
                        emitter.onNext(new Optional(null));
                        emitter.onComplete();
                    }
                });
    }

    private Observable<Optional<FirebaseVisionFace>> detectFaces(Bitmap bitmap) {
        // Observable.create routes any exception thrown here to onError, e.g. when the detector
        // was already closed.
        return Observable.create(emitter -> detectQualifiedFace(bitmap, 0.2F, emitter));
    }

    /**
     * Accepts landscape or portrait: 480x360 and 360x480 pass, 400x400 fails because neither side
     * reaches 480.
     */
    private static boolean isLargeEnough(Bitmap bitmap) {
        return (bitmap != null) && ((bitmap.getWidth() >= 480 && bitmap.getHeight() >= 360)
                || (bitmap.getWidth() >= 360 && bitmap.getHeight() >= 480));
    }

    @Override
    public final Observable<Boolean> hasQualifiedFace(Bitmap bitmap) {
        Timber.d("hasQualifiedFace: min %f", 0.2F);
        if (bitmap == null) {
            return Observable.just(false);
        }

        // Too-small bitmaps are logged as errors but answered with false, never an error signal.
        if (!isLargeEnough(bitmap)) {
            Timber.e(new IllegalArgumentException("hasQualifiedFace size"), "bitmap = %dx%d",
                    bitmap.getWidth(), bitmap.getHeight());
            return Observable.just(false);
        }

        return detectFaces(bitmap)
                .map((MlKitFaceDetector::isFaceDetected));
    }

    @Override
    public final void close() {
        if (detector != null) {
            try {
                detector.close();
            }
            catch (IOException e) {
                Timber.d(e);
            }
            detector = null;
        }
    }

    @Override
    public final Observable<FaceContour> getContour(Bitmap bitmap) {
        Timber.d("getContour: min %f", 0.2F);
        if (bitmap == null) {
            return Observable.just(new FaceContour());
        }

        // Rejected bitmaps yield an empty FaceContour, matching the no-face case in toContour.
        if (!isLargeEnough(bitmap)) {
            Timber.e(new IllegalArgumentException("getContour size"), "bitmap = %dx%d",
                    bitmap.getWidth(), bitmap.getHeight());
            return Observable.just(new FaceContour());
        }

        return detectFaces(bitmap)
                .map(faceResult -> toContour(bitmap, faceResult));
    }
}
