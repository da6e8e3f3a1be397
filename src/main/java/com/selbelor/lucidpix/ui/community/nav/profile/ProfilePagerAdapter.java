/*
 * Feeds the profile's album pager with a single page. getItemCount fixes the count at one, and
 * createFragment returns a new public album fragment whatever the position, so every page it
 * creates is a fresh fragment.
 */
package com.selbelor.lucidpix.ui.community.nav.profile;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selbelor.lucidpix.ui.community.nav.profile.album.PublicAlbumFragment;

/**
 * The album pages of the profile: the user's public album.
 */
public final class ProfilePagerAdapter extends FragmentStateAdapter {

    public ProfilePagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return new PublicAlbumFragment();
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
