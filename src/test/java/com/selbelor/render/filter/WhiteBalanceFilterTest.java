/*
 * Checks how WhiteBalanceFilter turns its Kelvin temperature into the uniform that getParameters
 * returns: the converted value must be the same on repeated calls, the stored Kelvin value must
 * not change, and the scale differs on each side of 5000.
 */
package com.selbelor.render.filter;

import static org.junit.Assert.assertEquals;

import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.Uniform;

import java.util.List;

import org.junit.Test;

public class WhiteBalanceFilterTest {

    /**
     * Relies on the temperature uniform being the first parameter.
     */
    private static float temperatureOf(List<? extends Uniform<?>> parameters) {
        return ((FloatUniform) parameters.get(0)).value;
    }

    @Test
    public void temperatureIsConvertedTheSameOnEveryCall() {
        WhiteBalanceFilter filter = new WhiteBalanceFilter();
        // 3000 K lies below 5000, so it converts to (3000 - 5000) * 0.0004.
        assertEquals(-0.8f, temperatureOf(filter.getParameters()), 1e-6f);
        assertEquals(-0.8f, temperatureOf(filter.getParameters()), 1e-6f);
        // The default stays at 3000 K after two reads, so the conversion is not written back into
        // the field.
        assertEquals(3000f, filter.temperature.value, 0f);
    }

    @Test
    public void temperatureAboveFiveThousandUsesTheSmallerScale() {
        WhiteBalanceFilter filter = new WhiteBalanceFilter();
        filter.temperature.value = 6500f;
        // 0.09 over the 1500 K above 5000 is 0.00006 per kelvin, against 0.0004 per kelvin below
        // 5000.
        assertEquals(0.09f, temperatureOf(filter.getParameters()), 1e-6f);
        assertEquals(0.09f, temperatureOf(filter.getParameters()), 1e-6f);
    }
}
