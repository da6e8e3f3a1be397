package com.selbelor.lucidpix.model.mask;

/**
 * A group built into the app, with a drawable thumbnail.
 */
public final class ResourceMask extends MaskGroup<Integer> {

    public ResourceMask(int thumbnail, String name) {
        super(thumbnail, name, false);
    }

    /**
     * An expanded group: its frames show directly in the picker. The last argument only selects
     * this form.
     */
    public ResourceMask(int thumbnail, String name, byte expanded) {
        super(thumbnail, name, true);
    }
}
