/*
 * Immutable holder of three values of independent types, with value-based equality and hashing.
 */
package com.selbelor.util.tuple;

import androidx.core.util.ObjectsCompat;

public final class Triple<F, S, T> {
    public final F first;
    public final S second;
    public final T third;

    public Triple(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final boolean equals(Object o) {
        // Any Triple passes this check whatever its type arguments; ObjectsCompat.equals treats
        // two nulls as equal.
        if (!(o instanceof Triple)) {
            return false;
        } else {
            Triple p = (Triple)o;
            return ObjectsCompat.equals(p.first, this.first)
                    && ObjectsCompat.equals(p.second, this.second)
                    && ObjectsCompat.equals(p.third, this.third);
        }
    }

    @Override
    public final int hashCode() {
        // XORs the component hashes, with null counted as 0. Order does not matter, so (a,b,c) and
        // (b,a,c) hash the same without being equal, and (x,x,null) hashes to 0.
        return (this.first == null ? 0 : this.first.hashCode()) ^ (this.second == null ? 0 : this.second.hashCode())
                ^ (this.third == null ? 0 : this.third.hashCode());
    }

    @Override
    public final String toString() {
        return "Triple{" + this.first + " " + this.second + " " + this.third + "}";
    }

}
