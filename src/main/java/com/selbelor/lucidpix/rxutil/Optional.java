/*
 * Null-holding wrapper so RxJava streams, which reject null items, can carry an absent value;
 * getValue throws when empty.
 */
package com.selbelor.lucidpix.rxutil;

public final class Optional<M> {

    private final M value;

    public Optional(M value) {
        this.value = value;
    }

    public final boolean isEmpty() {
        return value == null;
    }

    public final M getValue() {
        if (value == null) {
            throw new RuntimeException("No value presented");
        }
        return value;
    }
}
