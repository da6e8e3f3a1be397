package com.selbelor.geom;

/**
 * A 4x4 transform held column-major in 16 floats: indices 0-2 hold the first column and 12-14 the
 * translation. It starts as the identity.
 */
public final class MathConstants
{
    public final float[] matrix = new float[] {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
    };
}
