/*
 * Base for orientation sources: holds the sensor manager and default display, and rotates sensor
 * vectors from device axes to the current screen orientation before subclasses turn them into
 * angles.
 */
package com.selbelor.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public abstract class SensorBase {
    SensorManager sensorManager;

    SensorBase(Context context) {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        // Runs before subclass field initializers, so onInit must not depend on fields initialized
        // at their declaration.
        onInit();
    }

    public abstract void onInit();

    public abstract double[] computeAngles(SensorEvent event);

    public abstract Sensor[] getSensors();

    private Display display;
    public final void remapToDisplay(float[] in, float[] out) {
        switch(display.getRotation()) {
            case Surface.ROTATION_0:
                out[0] = in[0];
                out[1] = in[1];
                break;

            // E.g. at ROTATION_90 the input (1,2) becomes (-2,1).
            case Surface.ROTATION_90:
                out[0] = -in[1];
                out[1] = in[0];

                break;

            case Surface.ROTATION_180:
                out[0] = -in[0];
                out[1] = -in[1];
                break;

            case Surface.ROTATION_270:
                out[0] = in[1];
                out[1] = -in[0];
                break;
        }
        // not affected
        out[2] = in[2];
        // Rotation vectors carry a fourth component, which is copied unchanged; gravity has three,
        // so out may have length 3.
        if (in.length > 3) {
            out[3] = in[3];
        }
    }
}
