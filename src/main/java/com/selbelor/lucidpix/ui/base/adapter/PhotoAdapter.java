package com.selbelor.lucidpix.ui.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.photo.IPhoto;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of saved 3D photos, each cell a square thumbnail of the photo's colour image loaded through
 * Glide. A tap goes to itemClickListener and a long press to longClickListener; either may be null.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    public interface OnPhotoClickListener {
        void onPhotoClick(IPhoto photo);
    }

    public interface OnPhotoLongClickListener {
        /**
         * Returns true when the long press was consumed.
         */
        boolean onPhotoLongClick(IPhoto photo);
    }

    public OnPhotoClickListener itemClickListener;
    public OnPhotoLongClickListener longClickListener;

    private final Context context;
    private final List<IPhoto> photos = new ArrayList<>();

    public PhotoAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the shown photos, in the order given.
     */
    public void setPhotos(List<IPhoto> photos) {
        this.photos.clear();
        if (photos != null) {
            this.photos.addAll(photos);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_gallery_photo, parent, false);
        return new PhotoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
        IPhoto photo = photos.get(position);
        // The revised colour image is the one the viewer shows; for colour + depth pairs it is the
        // colour file itself.
        Glide.with(context)
                .load(photo.getRevisedRgbPath())
                .centerCrop()
                .into(holder.thumbnail);
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onPhotoClick(photo);
            }
        });
        holder.itemView.setOnLongClickListener(v ->
                longClickListener != null && longClickListener.onPhotoLongClick(photo));
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    static final class PhotoViewHolder extends BaseViewHolder {
        final ImageView thumbnail;

        PhotoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.photo_thumbnail);
        }
    }
}
