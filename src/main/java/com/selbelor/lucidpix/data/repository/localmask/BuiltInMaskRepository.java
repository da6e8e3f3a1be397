/*
 * Supplies a fixed list of three mask groups, built once in the constructor from drawable
 * resources, and hands that same list to every subscriber of load(); clear() has no cache to drop.
 */
package com.selbelor.lucidpix.data.repository.localmask;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.mask.MaskSource;
import com.selbelor.lucidpix.model.mask.MaskGroup;
import com.selbelor.lucidpix.model.mask.ResourceMask;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * Built in mask repository
 */

public final class BuiltInMaskRepository implements MaskSource<Integer> {

    private List<MaskGroup<Integer>> masks;

    public BuiltInMaskRepository() {
        masks = new ArrayList<>();
        // The order here is the order load() emits: new, popular, others. Only the first group
        // gets the extra byte argument.
        masks.add(new ResourceMask(R.drawable.lucidpix_icon, "new", (byte) 0));
        masks.add(new ResourceMask(R.drawable.popular_thumb, "popular"));
        masks.add(createOthersMask());
    }

    public static ResourceMask createOthersMask() {
        return new ResourceMask(R.drawable.others_thumb, "others");
    }

    /**
     * Return a list of built in drawable mask groups
     *
     * @return a list of MaskGroup
     */
    @Override
    public final Observable<List<MaskGroup<Integer>>> load() {
        return Observable.just(masks);
    }

    @Override
    public final void clear() {
        // nothing to do.
    }
}
