// Stand-in for com.google.android.filament.Camera (filament-android): where the camera stands and
// where it looks, kept as state. Nothing is drawn, so the projection and the up vector are not kept.
package com.google.android.filament;

/**
 * Eye and center are kept in a State found through the handle, so getPosition and getForwardVector
 * return the last lookAt; a look direction of zero length gives a forward vector of (0, 0, 0).
 */
public class Camera {
    public long mNativeObject;

    public enum Projection {
        ORTHO
    }

    static final class State {
        final double[] eye = {0, 0, 0};
        final double[] center = {0, 0, -1};
    }

    public Camera(long nativeCamera) {
        mNativeObject = nativeCamera;
    }

    public void setProjection(Projection projection, double left, double right, double bottom, double top,
                              double near, double far) {
        state();
    }

    public void lookAt(double eyeX, double eyeY, double eyeZ,
                       double centerX, double centerY, double centerZ,
                       double upX, double upY, double upZ) {
        State state = state();
        set(state.eye, eyeX, eyeY, eyeZ);
        set(state.center, centerX, centerY, centerZ);
    }

    public float[] getPosition(float[] out) {
        out = out == null || out.length < 3 ? new float[3] : out;
        double[] eye = state().eye;
        out[0] = (float) eye[0];
        out[1] = (float) eye[1];
        out[2] = (float) eye[2];
        return out;
    }

    /** The unit vector from the position towards the point looked at. */
    public float[] getForwardVector(float[] out) {
        out = out == null || out.length < 3 ? new float[3] : out;
        State state = state();
        double x = state.center[0] - state.eye[0];
        double y = state.center[1] - state.eye[1];
        double z = state.center[2] - state.eye[2];
        double length = Math.sqrt(x * x + y * y + z * z);
        double s = length > 0 ? 1 / length : 0;
        out[0] = (float) (x * s);
        out[1] = (float) (y * s);
        out[2] = (float) (z * s);
        return out;
    }
    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed Camera");
        }
        return mNativeObject;
    }

    private State state() {
        return NativeHandles.require(getNativeObject(), State.class);
    }

    private static void set(double[] v, double x, double y, double z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }
}
