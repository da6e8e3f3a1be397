/*
 * Fills the gallery activity's four view fields with views found by id under the given root, and
 * clears them again on unbind.
 */
package com.selbelor.lucidpix.ui.gallery;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbelor.lucidpix.R;
import com.mopub.mobileads.MoPubView;

public class GalleryActivity_ViewBinding implements Unbinder {

    private GalleryActivity target;

    /**
     * Each lookup uses the required-view helper, so a missing id or a wrong view type fails here
     * during binding instead of leaving a null field.
     */
    public GalleryActivity_ViewBinding(GalleryActivity target, View view) {
        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(view, R.id.tool_bar, "field 'mToolbar'", Toolbar.class);
        target.mNoImagesLayout = Utils.findRequiredView(view, R.id.no_images_layout, "field 'mNoImagesLayout'");
        target.mBannerAdView = Utils.findRequiredViewAsType(view, R.id.banner_ad_container, "field 'mBannerAdView'",
                MoPubView.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(view, R.id.gallery_recyclerview, "field 'mRecyclerView'",
                RecyclerView.class);
    }

    @Override
    public void unbind() {
        GalleryActivity target = this.target;
        // A second unbind is an error. target is nulled first, so the fields can be released only
        // once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
        target.mNoImagesLayout = null;
        target.mBannerAdView = null;
        target.mRecyclerView = null;

    }
}
