package com.selbelor.lucidpix.common;

import androidx.annotation.Nullable;

/**
 * Carries a value that may be null through a stream, which takes no null items.
 */
public final class ValueHolder<T> {

    @Nullable
    private final T value;

    public ValueHolder(@Nullable T value) {
        this.value = value;
    }

    @Nullable
    public T get() {
        return value;
    }

    public boolean isEmpty() {
        return value == null;
    }
}
