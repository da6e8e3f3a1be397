/*
 * Keeps a label's name and value from construction and returns them through final getters that
 * subclasses cannot override.
 */
package com.selbelor.lucidpix.ui.experience.label.convert.label;

public abstract class AbstractLabel<T> implements Label<T> {

    private int tag = 0;
    private String name;
    private T value;

    AbstractLabel(String name, T value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final T getValue() {
        return this.value;
    }
}
