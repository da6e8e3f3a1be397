/*
 * Inflates its layout into itself and shows the owner and description of the item given to bind.
 * Taps become Listener calls: a tap on the panel reports that the item was selected, and a tap on
 * the open button reports the bound item's id. Both handlers do nothing while no listener is set.
 */
package com.selbelor.lucidpix.ui.preview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;

/**
 * Details of a community post under the viewer: its owner and description and a button that opens
 * the post in the main screen.
 */
public class GalleryItemDetailView extends FrameLayout {

    public interface Listener {
        void onGalleryItemSelected();

        void openInMainActivity(String itemId);

        void shareToFacebook(String link);
    }

    private Listener listener;
    private IGalleryItem<?> item;
    private final TextView ownerView;
    private final TextView descriptionView;

    public GalleryItemDetailView(Context context) {
        this(context, null);
    }

    public GalleryItemDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_gallery_detail_preview, this, true);
        ownerView = findViewById(R.id.gallery_detail_owner);
        descriptionView = findViewById(R.id.gallery_detail_description);
        // The panel's own click listener only receives taps that no clickable child takes; the
        // open button handles its own taps.
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onGalleryItemSelected();
            }
        });
        findViewById(R.id.gallery_detail_open).setOnClickListener(v -> {
            // item stays null until bind has run, so an early tap on the open button is ignored
            // rather than sending a missing id.
            if (listener != null && item != null) {
                listener.openInMainActivity(item.getId());
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The item is dereferenced at once, so it must not be null. The stored reference is read again
     * when the open button is tapped, so binding a new item changes which id is sent.
     */
    public void bind(IGalleryItem<?> item) {
        this.item = item;
        ownerView.setText(item.getDisplayName());
        descriptionView.setText(item.getDescription());
    }
}
