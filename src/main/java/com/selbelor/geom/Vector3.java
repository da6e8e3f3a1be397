/*
 * Mutable float 3-vector with cross and dot products, a normalized copy, and equality that
 * compares each component with FloatUtil.approxEquals rather than exactly.
 */
package com.selbelor.geom;

public final class Vector3
{
    public float x;
    public float y;
    public float z;

    public Vector3(final float _x, final float _y, final float _z)
    {
        this.x = _x;
        this.y = _y;
        this.z = _z;
    }

    public Vector3()
    {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
    }

    /**
     * Used by normalized so that the receiver itself is never modified.
     */
    private Vector3(final Vector3 src)
    {
        this.set(src);
    }

    public final void setXYZ(final double _x, final double _y, final double _z)
    {
        this.x = (float)_x;
        this.y = (float)_y;
        this.z = (float)_z;
    }

    /**
     * Also zeroes z, so normalized can use it to clear the whole vector.
     */
    public final void setXY(final float _x, final float _y)
    {
        this.x = _x;
        this.y = _y;
        this.z = 0.0f;
    }

    public final void set(final Vector3 src)
    {
        this.x = src.x;
        this.y = src.y;
        this.z = src.z;
    }

    public static Vector3 cross(final Vector3 u, final Vector3 v) {
        final float ux = u.x;
        final float uy = u.y;
        final float uz = u.z;
        final float vx = v.x;
        final float vy = v.y;
        final float vz = v.z;
        // Right-handed cross product: (1,0,0) × (0,1,0) yields (0,0,1). A new vector is returned
        // and neither input is changed.
        return new Vector3(uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx);
    }

    public static float dot(final Vector3 u, final Vector3 v) {
        return u.x * v.x + u.y * v.y + u.z * v.z;
    }

    @Override
    public final boolean equals(final Object rhs) {
        // This check comes before the identity check, so null also yields false here.
        if (!(rhs instanceof Vector3)) {
            return false;
        }
        if (this == rhs) {
            return true;
        }
        Vector3 v1 = (Vector3)rhs;
        return FloatUtil.approxEquals(this.x, v1.x) && FloatUtil.approxEquals(this.y, v1.y) && FloatUtil.approxEquals(this.z, v1.z);
    }

    @Override
    public final int hashCode() {
        // Equality is approximate, so vectors that compare equal may differ in every bit; only a constant hash agrees with equals.
        return 31;
    }

    public final Vector3 normalized() {
        final Vector3 v = new Vector3(this);
        // n is the squared length, so a unit vector is recognised without taking a square root.
        final float n = dot(this, this);
        // Against zero the relative term is n times epsilon, so in effect only the 1e-10 bound
        // decides; such vectors become all zeros.
        if (FloatUtil.approxEquals(n, 0.0f)) {
            v.setXY(0.0f, 0.0f);
        }
        else if (n != 1.0f) {
            final float m = n;
            // For (3,4,0): n = 25, recipSqrt = 0.2, and the result is (0.6,0.8,0).
            final float recipSqrt = (float)(1.0 / Math.sqrt(m));
            v.set(new Vector3(this.x * recipSqrt, this.y * recipSqrt, this.z * recipSqrt));
        }
        return v;
    }

    @Override
    public final String toString() {
        return "[x=" + this.x + ", y=" + this.y + ", z=" + this.z + "]";
    }
}
