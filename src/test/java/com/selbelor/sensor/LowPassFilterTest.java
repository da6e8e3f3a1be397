/*
 * Checks LowPassFilter's smoothing: with alpha 0.5 from a start of zero, each call moves every
 * element halfway to the input, so 10 gives 5 and then 7.5.
 */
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
}
