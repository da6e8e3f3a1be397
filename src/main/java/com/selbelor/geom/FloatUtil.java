/*
 * Two floats count as equal when they differ by at most 1e-10, or by float epsilon times the
 * larger magnitude.
 */
package com.selbelor.geom;

public final class FloatUtil
{
    private static final float EPSILON = 1.1920929E-7f;

    public static boolean approxEquals(final float a, final float b) {
        final float d = Math.abs(a - b);
        final float ma = Math.abs(a);
        final float mb = Math.abs(b);
        return d <= 1.0E-10f || d <= Math.max(ma, mb) * EPSILON;
    }

}
