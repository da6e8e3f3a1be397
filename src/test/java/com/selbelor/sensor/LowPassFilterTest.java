package com.selbelor.sensor;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class LowPassFilterTest {

    @Test
    public void eachStepMovesByAlphaTowardsTheInput() {
        LowPassFilter filter = new LowPassFilter();
        filter.alpha = 0.5;
        filter.setValues(new double[] {0.0, 0.0});
        assertArrayEquals(new double[] {5.0, 10.0}, filter.filter(new double[] {10.0, 20.0}), 1e-9);
        assertArrayEquals(new double[] {7.5, 15.0}, filter.filter(new double[] {10.0, 20.0}), 1e-9);
    }

    @Test
    public void seededValuesAreTheStartingPoint() {
        LowPassFilter filter = new LowPassFilter();
        filter.alpha = 0.1;
        filter.setValues(new double[] {30.0, -40.0});
        assertArrayEquals(new double[] {27.0, -36.0}, filter.filter(new double[] {0.0, 0.0}), 1e-9);
    }
}
