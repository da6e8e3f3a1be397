/*
 * Exponential smoothing of two values: filter moves each stored value toward the input by alpha
 * and returns the internal array itself, so callers share its state.
 */
package com.selbelor.sensor;

//y[i] = y[i-1] + (alpha) * (x[i] - y[i-1]);
public final class LowPassFilter
{
    double alpha;
    private double[] values;
    private final int size = 2;

    public LowPassFilter() {
        values = new double[size];
    }

    public final void setValues(double[] values) {
        System.arraycopy(values, 0, this.values, 0, this.values.length);
    }

    public final double[] filter(double[] input)
    {
        for (int i = 0; i < size; i++) {
            values[i] = input[i] * alpha + (1.0 - alpha) * values[i];
        }
        return values;
    }
}
