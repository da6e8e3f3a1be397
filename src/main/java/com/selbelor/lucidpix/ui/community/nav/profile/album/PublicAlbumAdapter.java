/*
 * Shows album posts as image tiles, loading each picture with Glide cropped to the tile. setItems
 * copies the given list and rebinds all tiles. The pro badge is shown or hidden on every tile
 * alike, following the proUser flag.
 */
package com.selbelor.lucidpix.ui.community.nav.profile.album;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's public posts as square tiles; a pro user's tiles carry the pro badge.
 */
public final class PublicAlbumAdapter extends RecyclerView.Adapter<PublicAlbumAdapter.AlbumHolder> {

    /**
     * Read and set by the profile, which rebinds the adapter when it changes.
     */
    public boolean proUser;
    /**
     * A private copy of the list given to setItems; the caller's later changes don't reach it.
     */
    private final List<IGalleryItem<?>> items = new ArrayList<>();

    public void setItems(List<IGalleryItem<?>> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AlbumHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_community_album, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumHolder holder, int position) {
        Glide.with(holder.itemView).load(items.get(position).getImage()).centerCrop().into(holder.image);
        // The flag is read only at bind time, so changing it shows nothing until the tiles are
        // rebound.
        holder.proBadge.setVisibility(proUser ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the tile's picture and badge views, found once per inflated layout.
     */
    static final class AlbumHolder extends RecyclerView.ViewHolder {

        final ImageView image;
        final ImageView proBadge;

        AlbumHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.community_album_image);
            proBadge = itemView.findViewById(R.id.community_album_pro);
        }
    }
}
