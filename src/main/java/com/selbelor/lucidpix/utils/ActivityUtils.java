package com.selbelor.lucidpix.utils;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public final class ActivityUtils {

    /**
     * Adds the fragment into the container under the tag and commits at once.
     */
    public static void addFragment(FragmentManager fragmentManager, Fragment fragment,
                                   @IdRes int containerId, String tag) {
        fragmentManager.beginTransaction()
                .add(containerId, fragment, tag)
                .commit();
    }
}
