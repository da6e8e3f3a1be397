package com.selbelor.lucidpix.model.mask;

/**
 * A frame bundled with the app: thumbnail, frame and depth are drawable ids.
 */
public final class DepthResourceMask extends Mask<Integer> {

    public DepthResourceMask(int thumbnail, int frame, int depth, String name) {
        super(thumbnail, frame, depth, name);
    }

    @Override
    public boolean isResource() {
        return true;
    }
}
