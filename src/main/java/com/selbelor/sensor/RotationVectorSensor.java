/*
 * Converts rotation-vector events into pitch and continuous yaw in degrees. Below 70° pitch, yaw
 * comes from the rotation matrix; above it, yaw comes from getOrientation. Wrap-around is
 * unwrapped, and each switch between the two formulas is rebased so the output does not jump. The
 * returned array is reused on every call.
 */
package com.selbelor.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public final class RotationVectorSensor extends SensorBase {
    public RotationVectorSensor(Context context) {
        super(context);
    }

    private double lastYaw;
    private double lastPitch;

    private double wrapOffset;
    private double yawBase;
    private double yawOffset;

    @Override
    public final void onInit() {
        yawOffset = 0;
        lastPitch = 0;
        yawBase = 0;
        wrapOffset = 0.0;
    }


    private float[] rotationMatrix = new float[9];
    private float[] quaternion = new float[4];
    private float[] orientation = new float[3];
    private double[] angles = new double[2];

    @Override
    public final double[] computeAngles(SensorEvent event) {
        // Accuracy 0 is SENSOR_STATUS_UNRELIABLE; null tells the caller to skip the event.
        if (event.accuracy == 0) {
            return null;
        }

        remapToDisplay(event.values, quaternion);

        SensorManager.getRotationMatrixFromVector(rotationMatrix, quaternion);
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, rotationMatrix);

        double pitch = Math.asin(rotationMatrix[7]);
        pitch = Math.toDegrees(pitch);

        double yaw;
        if (pitch < 70) {
            yaw = Math.atan2(-rotationMatrix[6], Math.abs(rotationMatrix[8]));
            yaw = Math.toDegrees(yaw);
        } else {
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_Z, rotationMatrix);
            SensorManager.getOrientation(rotationMatrix, orientation);
            yaw = -Math.toDegrees(orientation[0]);
        }

        double tolerance = 150.0;
        double boundary = 70.0;

        double yawU;
        // Unwraps ±180 crossings: lastYaw 170 followed by yaw -170 adds 360, giving 190.
        if ((lastYaw > tolerance) && (yaw < -tolerance)) {
            wrapOffset += 360.0;
        } else if ((lastYaw < -tolerance) && (yaw > tolerance)) {
            wrapOffset -= 360.0;
        }
        lastYaw = yaw;
        yaw = wrapOffset + yaw;

        // On crossing the 70° pitch boundary in either direction, yawBase is set so that yawU
        // equals the previous output: with yawOffset 20 and a new yaw of 80, yawBase becomes 60
        // and yawU 20.
        if (((lastPitch < boundary) && (pitch >= boundary)) || ((pitch < boundary) && (lastPitch >= boundary))) {
            yawBase = yaw - yawOffset;
        }

        yawU = yaw - yawBase;
        // yawOffset holds the last output for the next rebase.
        yawOffset = yawU;
        lastPitch = pitch;

        angles[0] = pitch;
        angles[1] = yawU;

        return angles;
    }

    @Override
    public final Sensor[] getSensors() {
        return new Sensor[]{
                sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
        };
    }
}
