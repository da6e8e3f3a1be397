/*
 * Turns gravity readings into pitch and negated roll in degrees: the vector is rotated to the
 * display orientation, scaled to unit length, then fed to atan2.
 */
package com.selbelor.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import logging.core.Logger;

final class GravitySensor extends SensorBase {
    private float[] gravity = new float[3];

    @Override
    public final void onInit() {
    }

    @Override
    public final double[] computeAngles(SensorEvent event) {
        remapToDisplay(event.values, gravity);
        // Logs the raw event values, not the display-remapped ones.
        Logger.log("gravity: %f,%f,%f", event.values[0], event.values[1], event.values[2]);
        double gl = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);
        // A zero reading is left unscaled to avoid dividing by zero; both angles then stay 0.
        if (gl != 0) {
            gravity[0] /= gl;
            gravity[1] /= gl;
            gravity[2] /= gl;
        }


        double pitch = 0.0;
        double roll = 0.0;

        // With z exactly zero both angles stay 0; pitch also needs x to be nonzero.
        if (gravity[2] != 0) {
            // The y term is weighted by 0.01 in the denominator; for unit (0.6,0,0.8) roll =
            // atan2(0.6,0.8) ≈ 36.9°.
            roll = Math.toDegrees(Math.atan2(gravity[0], Math.sqrt(gravity[2] * gravity[2] + 0.01 * gravity[1] * gravity[1])));

            if (gravity[0] != 0) {
                pitch = Math.toDegrees(Math.atan2(gravity[1], Math.sqrt(gravity[0] * gravity[0] + gravity[2] * gravity[2])));
            }
        }
        return new double[] {pitch, -roll};
    }

    @Override
    public final Sensor[] getSensors() {
        return new Sensor[]{
          sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
        };
    }

    public GravitySensor(Context context) {
        super(context);
    }
}
