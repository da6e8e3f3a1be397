package com.selbelor.lucidpix.model.mask;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of frames with a thumbnail of type T. An expanded group shows its frames directly
 * in the picker instead of as one group entry.
 */
public abstract class MaskGroup<T> implements MaskHelper {

    protected final T thumbnail;
    protected String name;
    protected final boolean expanded;
    protected final List<Mask> masks = new ArrayList<>();

    protected MaskGroup(T thumbnail, String name, boolean expanded) {
        this.thumbnail = thumbnail;
        this.name = name;
        this.expanded = expanded;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public T getThumbnail() {
        return thumbnail;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public List<Mask> getMasks() {
        return masks;
    }

    public void clearMasks() {
        masks.clear();
    }

    public void setMasks(List<? extends Mask> masks) {
        this.masks.clear();
        this.masks.addAll(masks);
    }

    public void addMask(Mask mask) {
        masks.add(mask);
    }

    /**
     * Adds the frame unless this group already holds it.
     */
    public void addToGroup(Mask mask) {
        if (!masks.contains(mask)) {
            masks.add(mask);
        }
    }

    public boolean isEmpty() {
        return masks.isEmpty();
    }
}
