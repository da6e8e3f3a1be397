/*
 * Turns orientation sensor events or touch drags into clamped per-event angle changes in deltaX
 * and deltaY. The constructor picks a rotation-vector source, else a gravity one; start registers
 * it, and the angles from each event go through processAngles. There, one low-pass filter smooths
 * the input and another drives a trailing reference. The delta is their difference, and any excess
 * over maxDelta is pushed into the reference. A short touch is reported to tapListener.
 */
package com.selbelor.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import com.selbelor.recorder.Renderer2;
import logging.core.Logger;

public final class RotationController implements SensorEventListener, View.OnTouchListener {
    private final LowPassFilter sensitivityFilter = new LowPassFilter();
    private final LowPassFilter fallbackFilter = new LowPassFilter();

    public SensorManager sensorManager;

    /**
     * Reference that the deltas are measured from; after each processAngles it is the fallback
     * filter's own array, so edits to it change that filter's state.
     */
    private double[] lastAngles = new double[2];

    public double deltaX, deltaY;

    public int maxDeltaX = 10;
    public int maxDeltaY = 10;

    private boolean initialized = false;
    private long lastTimestamp = 0;

    // sampling period in microseconds
    private int sensorDelay = 16000;

    public Context context;
    public SensorBase sensor;

    private void processAngles(double[] angles) {
        // The first angles, from touch or sensor, seed both filters and the reference.
        if (!this.initialized) {
            sensitivityFilter.setValues(angles);
            fallbackFilter.setValues(angles);
            this.lastAngles = angles.clone();

            this.initialized = true;
        }

        // filter returns the sensitivity filter's internal array, so angles now aliases its state.
        angles = this.sensitivityFilter.filter(angles);
        // lastAngles is seeded with the first reading, so the first delta starts near zero.
        this.deltaX = angles[0] - this.lastAngles[0];
        this.deltaY = angles[1] - this.lastAngles[1];

        this.lastAngles = this.fallbackFilter.filter(angles);

        // clamp the deltas to the max range, the excess goes into the last angles
        if (this.deltaX > this.maxDeltaX) {
            this.lastAngles[0] += this.deltaX - this.maxDeltaX;
            this.deltaX = this.maxDeltaX;
        } else if (this.deltaX < -(double) this.maxDeltaX) {
            this.lastAngles[0] += this.deltaX + this.maxDeltaX;
            this.deltaX = -(double) this.maxDeltaX;
        }

        if (this.deltaY > this.maxDeltaY) {
            this.lastAngles[1] += this.deltaY - this.maxDeltaY;
            this.deltaY = this.maxDeltaY;
        } else if (this.deltaY < -(double) this.maxDeltaY) {
            this.lastAngles[1] += this.deltaY + this.maxDeltaY;
            this.deltaY = -(double) this.maxDeltaY;
        }
    }

    public final void start() {
        Logger.log("start sensor");
        if (this.sensorManager != null && this.sensor != null) {
            Sensor[] list = sensor.getSensors();
            // Only list[0] is registered, sampled every sensorDelay microseconds (about 62 Hz).
            for (int i = 0; i <= 0; i++) {
                Sensor sensor = list[i];
                sensorManager.registerListener(RotationController.this, sensor, this.sensorDelay);
            }
        }
    }

    public final void setSensitivity(double factor) {
        if (factor < 0 || factor > 1) {
            Logger.log("setSensitivityFactor: invalid range %f", factor);
            return;
        }

        // Maps factor 0..1 to alpha 0.01..0.11; factor 0.5 gives 0.06. Out-of-range factors are
        // ignored and alpha keeps its value, which is 0 until first set.
        final double a = 0.01;
        final double b = 0.10;

        this.sensitivityFilter.alpha = factor * b + a;
    }

    public final void stop() {
        Logger.log("stop sensor");
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }
    }

    public final void setFallbackFactor(double factor) {
        if (factor < 0 || factor > 1) {
            Logger.log("setFallbackFactor: invalid range %f", factor);
            return;
        }

        // Maps factor 0..1 to a reference alpha of 0..0.05; at 0 the reference moves only by
        // clamping.
        final double a = 0;
        final double b = 0.05;
        this.fallbackFilter.alpha = a + factor * (b - a);
    }


    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        Logger.log("onAccuracyChanged: %d", accuracy);
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // An event with the same timestamp as the previous one is dropped.
        if (event.timestamp - lastTimestamp == 0) {
            Logger.log("Ignore frequently events");
            return;
        }
        lastTimestamp = event.timestamp;
        if (this.sensor == null) {
            return;
        }

        double[] angles = this.sensor.computeAngles(event);
        // RotationVectorSensor returns null for unreliable readings, and these are skipped.
        if (angles == null) {
            return;
        }

        this.processAngles(angles);
    }

    private float downX;
    private float downY;

    private float moveX;
    private float moveY;

    public final void onMove() {
        // Offsets are measured from the touch-down point, not from the last move, so they act as
        // absolute angles: a 50 px rightward drag yields 5 in index 1. Vertical drag feeds index
        // 0, the slot the sensors use for pitch.
        float deltaX = moveX - downX;
        float deltaY = moveY - downY;

        float factor = 0.1f;
        processAngles(new double[] {factor * deltaY, factor * deltaX});
    }

    public Renderer2.VoidCallback tapListener;
    /**
     * Set on lift when the finger travelled beyond the tap threshold; cleared on each touch down.
     */
    public boolean moved = false;

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                downX = event.getRawX();
                downY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                moveX = event.getRawX();
                moveY = event.getRawY();

                onMove();
                break;

            case MotionEvent.ACTION_UP:
                float upX = event.getRawX();
                float upY = event.getRawY();

                boolean isTap = false;

                float deltaX = downX - upX;
                float deltaY = downY - upY;
                final float clickThreshold = 10f;
                // A tap needs both axes within 10 px of the down point; e.g. a lift 12 px to the
                // right counts as a move.
                if (Math.abs(deltaX) > clickThreshold || Math.abs(deltaY) > clickThreshold) {
                    moved = true;
                } else {
                    isTap = true;
                }

                if (isTap) {
                    Logger.log("got single tap");
                    if (this.tapListener != null) {
                        tapListener.onEvent();
                    }
                    return true;
                }

                break;
        }

        // Always returns true, so the view keeps delivering MOVE and UP events for the gesture.
        return true;
    }

    public RotationController(Context context) {
        this.context = context;
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

        // Prefers the rotation vector. If neither sensor exists, sensor stays null and start and
        // onSensorChanged do nothing.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null)
        {
            Logger.log("find TYPE_ROTATION_VECTOR");
            sensor = new RotationVectorSensor(context);
        }
        else
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null)
        {
            Logger.log("find TYPE_GRAVITY");
            sensor = new GravitySensor(context);
        }
    }
}
