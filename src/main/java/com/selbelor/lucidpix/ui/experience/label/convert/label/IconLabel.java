/*
 * Label with an Integer value and two flags, isFlagged and isDefault, whose settings depend on
 * which public constructor is used.
 */
package com.selbelor.lucidpix.ui.experience.label.convert.label;

public final class IconLabel extends AbstractLabel<Integer> {

    public boolean isDefault;
    private boolean isFlagged;

    /**
     * Chains through the byte constructor, so isFlagged is set too, then sets isDefault.
     */
    public IconLabel(String name, Integer value) {
        this(name, value, (byte) 0);
        this.isDefault = true;
    }

    public IconLabel(String name, Integer value, byte marker) {
        this(name, value, (char) 0);
        this.isFlagged = true;
    }

    private IconLabel(String name, Integer value, char marker) {
        super(name, value);
    }
}
