package com.selbelor.lucidpix.model.mask;

/**
 * An entry of the frame picker's lists: a frame, a group of frames, or the divider between them.
 */
public interface MaskHelper {

    String getId();

    /**
     * The name entries are told apart by when the sources are merged. An entry without a name of
     * its own, such as the divider, goes by its id.
     */
    default String getName() {
        return getId();
    }
}
