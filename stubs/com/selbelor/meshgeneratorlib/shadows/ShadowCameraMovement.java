// Robolectric stand-in for the native side (library mesh_generator) of
// com.selbelor.meshgeneratorlib.CameraMovement: camera paths (orbit, zoom, arc, square) around a
// look-at point, one loop over the total frame count, stepped one frame per nativeMove.
package com.selbelor.meshgeneratorlib.shadows;

import com.selbelor.meshgeneratorlib.CameraMovement;
import com.selbelor.meshgeneratorlib.CameraResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraMovement.class)
public class ShadowCameraMovement {

    static final int DEFAULT_TOTAL_FRAMES = 120;
    /** Orbit and square: the camera swings this far off its rest point, seen from the look-at point. */
    static final double SWING_DEGREES = 5;
    /** Arc: the camera turns this far left and right about the vertical through the look-at point. */
    static final double ARC_DEGREES = 10;
    /** Zoom: the ortho frame shrinks by this part at mid-loop. */
    static final double ZOOM = 0.15;

    enum Path { NONE, ORBIT, ZOOM, ARC, SQUARE }

    static final class Movement {
        Path path = Path.NONE;
        int totalFrames = DEFAULT_TOTAL_FRAMES;
        int step;
        final double[] lookAt = new double[3];
        final double[] camera = new double[3];
        /** The frame as the wrapper passes it: left, right, bottom, top. */
        final double[] frame = new double[4];

        void start(Path newPath, float[] lookAtPoints, float[] cameraPoints, float[] deviceRatio) {
            path = newPath;
            step = 0;
            for (int i = 0; i < 3; i++) {
                lookAt[i] = lookAtPoints[i];
                camera[i] = cameraPoints[i];
            }
            if (deviceRatio != null) {
                for (int i = 0; i < 4; i++) {
                    frame[i] = deviceRatio[i];
                }
            }
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
        OpenCvNatives.load();
    }

    private static Movement movement(long handle) {
        return NativeObjects.get(handle, Movement.class);
    }

    @Implementation
    protected long nativeInit() {
        return NativeObjects.put(new Movement());
    }

    @Implementation
    protected void nativeRelease(long handle) {
        if (movement(handle) != null) {
            NativeObjects.remove(handle);
        }
    }

    @Implementation
    protected void nativeSetTotalFrame(long handle, int nTotalDuration) {
        Movement movement = movement(handle);
        if (movement != null) {
            movement.totalFrames = Math.max(1, nTotalDuration);
            movement.step %= movement.totalFrames;
        }
    }

    @Implementation
    protected int nativeGetMovementStep(long cameraMovement) {
        Movement movement = movement(cameraMovement);
        return movement == null ? -1 : movement.step;
    }

    @Implementation
    protected void nativeOrbitMovements(long handle, float[] lookAtPoints, float[] cameraPoints, float[] deviceRatio) {
        start(handle, Path.ORBIT, lookAtPoints, cameraPoints, deviceRatio);
    }

    @Implementation
    protected void nativeZoomMovements(long handle, float[] lookAtPoints, float[] cameraPoints, float[] deviceRatio) {
        start(handle, Path.ZOOM, lookAtPoints, cameraPoints, deviceRatio);
    }

    @Implementation
    protected void nativeArcMovements(long handle, float[] lookAtPoints, float[] cameraPoints) {
        start(handle, Path.ARC, lookAtPoints, cameraPoints, null);
    }

    @Implementation
    protected void nativeSquareMovements(long handle, float[] lookAtPoints, float[] cameraPoints) {
        start(handle, Path.SQUARE, lookAtPoints, cameraPoints, null);
    }

    private static void start(long handle, Path path, float[] lookAtPoints, float[] cameraPoints, float[] deviceRatio) {
        Movement movement = movement(handle);
        if (movement != null) {
            movement.start(path, lookAtPoints, cameraPoints, deviceRatio);
        }
    }

    /**
     * Advances one frame (the path is indexed by frame, so deltaTime is not needed) and writes the
     * camera of the new step. Without a path the given camera and look-at point are kept.
     */
    @Implementation
    protected void nativeMove(long handle, CameraResult cameraResult, float deltaTime,
                              float lookAtX, float lookAtY, float lookAtZ,
                              float posX, float posY, float posZ) {
        Movement movement = movement(handle);
        if (movement == null || cameraResult == null) {
            return;
        }
        movement.step = (movement.step + 1) % movement.totalFrames;
        double[] frame = movement.frame;
        cameraResult.orthoCameraLeft = frame[0];
        cameraResult.orthoCameraRight = frame[1];
        cameraResult.orthoCameraBottom = frame[2];
        cameraResult.orthoCameraTop = frame[3];
        if (movement.path == Path.NONE) {
            set(cameraResult, new double[]{posX, posY, posZ}, new double[]{lookAtX, lookAtY, lookAtZ});
            return;
        }

        double t = (double) movement.step / movement.totalFrames;
        double angle = 2 * Math.PI * t;
        double[] eye = movement.camera.clone();
        double[] target = movement.lookAt;
        double[] toEye = sub(eye, target);
        double distance = Math.sqrt(dot(toEye, toEye));
        double swing = distance * Math.tan(Math.toRadians(SWING_DEGREES));
        // right and up of the view, for the offsets in the picture plane.
        double[] forward = scale(toEye, distance > 0 ? -1 / distance : 0);
        double[] right = normalize(cross(forward, new double[]{0, 1, 0}));
        double[] up = cross(right, forward);

        switch (movement.path) {
            case ORBIT: {
                // An ellipse of the screen's shape: wider on a wide frame, taller on a tall one.
                double width = Math.abs(frame[1] - frame[0]);
                double height = Math.abs(frame[3] - frame[2]);
                double longer = Math.max(width, height);
                double sx = longer > 0 ? width / longer : 1;
                double sy = longer > 0 ? height / longer : 1;
                eye = add(eye, add(scale(right, swing * sx * Math.cos(angle)), scale(up, swing * sy * Math.sin(angle))));
                break;
            }
            case ZOOM: {
                double zoom = 1 - ZOOM * (1 - Math.cos(angle)) / 2;
                cameraResult.orthoCameraLeft = frame[0] * zoom;
                cameraResult.orthoCameraRight = frame[1] * zoom;
                cameraResult.orthoCameraBottom = frame[2] * zoom;
                cameraResult.orthoCameraTop = frame[3] * zoom;
                break;
            }
            case ARC: {
                double turn = Math.toRadians(ARC_DEGREES) * Math.sin(angle);
                double cos = Math.cos(turn);
                double sin = Math.sin(turn);
                double[] turned = {toEye[0] * cos + toEye[2] * sin, toEye[1], -toEye[0] * sin + toEye[2] * cos};
                eye = add(target, turned);
                break;
            }
            case SQUARE: {
                // Along the edges of a square, corner to corner, a quarter of the loop per edge.
                double[][] corners = {{1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
                double along = 4 * t;
                int edge = (int) Math.floor(along) % 4;
                double part = along - Math.floor(along);
                double[] from = corners[edge];
                double[] to = corners[(edge + 1) % 4];
                double x = from[0] + (to[0] - from[0]) * part;
                double y = from[1] + (to[1] - from[1]) * part;
                eye = add(eye, add(scale(right, swing * x), scale(up, swing * y)));
                break;
            }
            default:
                break;
        }
        set(cameraResult, eye, target);
    }

    private static void set(CameraResult result, double[] eye, double[] target) {
        result.positionX = eye[0];
        result.positionY = eye[1];
        result.positionZ = eye[2];
        result.lookAtX = target[0];
        result.lookAtY = target[1];
        result.lookAtZ = target[2];
    }

    private static double[] add(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] scale(double[] a, double s) {
        return new double[]{a[0] * s, a[1] * s, a[2] * s};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /** a of length 1; the x axis when a has no length (a view straight up or down). */
    private static double[] normalize(double[] a) {
        double length = Math.sqrt(dot(a, a));
        return length > 0 ? scale(a, 1 / length) : new double[]{1, 0, 0};
    }
}
