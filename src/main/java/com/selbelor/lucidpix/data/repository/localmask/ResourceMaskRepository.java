/*
 * Holds a fixed list of ten depth-aware masks bundled as drawables, built once in the constructor.
 * load() emits that same list each time, and clear() does nothing because there is no cache to
 * refresh.
 */
package com.selbelor.lucidpix.data.repository.localmask;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.mask.MaskListSource;
import com.selbelor.lucidpix.model.mask.DepthResourceMask;
import com.selbelor.lucidpix.model.mask.Mask;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * Resource mask repository
 */

public final class ResourceMaskRepository implements MaskListSource<Integer> {

    private List<Mask<Integer>> masks;

    public ResourceMaskRepository() {
        masks = new ArrayList<>();
        // Each entry takes a thumbnail drawable, a frame drawable, a depth drawable and a name.
        // The order here is the order load() emits.
        List<Mask<Integer>> others = new ArrayList<>();
        others.add(new DepthResourceMask(R.drawable.waterdrop_thumb,
                R.drawable.waterdrop,
                R.drawable.waterdrop_depth, "waterdrop"));
        others.add(new DepthResourceMask(R.drawable.dragon1_thumb,
                R.drawable.dragon1,
                R.drawable.dragon1_depth, "dragon1"));
        others.add(new DepthResourceMask(R.drawable.teamtrees_thumb,
                R.drawable.teamtrees,
                R.drawable.teamtrees_depth, "teamtrees"));
        others.add(new DepthResourceMask(R.drawable.boom_thumb,
                R.drawable.boom,
                R.drawable.boom_depth, "boom"));
        others.add(new DepthResourceMask(R.drawable.chat_thumb,
                R.drawable.chat,
                R.drawable.chat_depth, "chat"));
        others.add(new DepthResourceMask(R.drawable.idea_thumb,
                R.drawable.idea,
                R.drawable.idea_depth, "idea"));
        // Unlike the other entries, cheers passes the same drawable as both thumbnail and frame.
        others.add(new DepthResourceMask(R.drawable.cheers,
                R.drawable.cheers,
                R.drawable.cheers_depth, "cheers"));
        others.add(new DepthResourceMask(R.drawable.inspired_thumb,
                R.drawable.inspired,
                R.drawable.inspired_depth, "inspired"));
        others.add(new DepthResourceMask(R.drawable.mask2_thumb,
                R.drawable.mask2,
                R.drawable.mask2_depth, "mask2"));
        others.add(new DepthResourceMask(R.drawable.wanted_thumb,
                R.drawable.wanted,
                R.drawable.wanted_depth, "wanted"));
        // Entries are staged in a separate list and then appended, so masks ends up holding the
        // ten entries in the order they were added.
        masks.addAll(others);
    }

    @Override
    public final Observable<List<Mask<Integer>>> load() {
        // Every subscriber receives the same list instance, so a change a caller makes to it shows
        // up in later loads.
        return Observable.just(masks);
    }

    @Override
    public final void clear() {
        // nothing to do.
    }
}
