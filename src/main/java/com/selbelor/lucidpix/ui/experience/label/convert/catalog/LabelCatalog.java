/*
 * Builds a fixed, ordered list of six labels, each pairing a display name with a drawable resource
 * id.
 */
package com.selbelor.lucidpix.ui.experience.label.convert.catalog;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.experience.label.convert.label.IconLabel;
import com.selbelor.lucidpix.ui.experience.label.convert.label.Label;

import java.util.ArrayList;
import java.util.List;

public final class LabelCatalog {

    /**
     * An instance initializer on an anonymous ArrayList subclass fills the list. Only the last
     * entry uses the two-argument constructor, so it alone has isDefault set.
     */
    public List<Label> labels = new ArrayList<Label>() {
        {
            add(new IconLabel("Portrait", R.drawable.ic_potrait, (byte) 0));
            add(new IconLabel("Food", R.drawable.ic_food, (byte) 0));
            add(new IconLabel("Animal", R.drawable.ic_animal, (byte) 0));
            add(new IconLabel("Artwork", R.drawable.ic_artwork, (byte) 0));
            add(new IconLabel("Landscape", R.drawable.ic_landscape, (byte) 0));
            add(new IconLabel("Other", R.drawable.ic_other));
        }
    };

}
