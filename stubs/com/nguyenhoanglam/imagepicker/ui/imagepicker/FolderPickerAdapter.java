// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// the grid of albums: each tile shows the album's first picture and its name with the picture count; a tap hands
// the album to the folder listener.
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nguyenhoanglam.imagepicker.listener.OnFolderClickListener;
import com.nguyenhoanglam.imagepicker.model.Folder;
import com.nguyenhoanglam.imagepicker.ui.common.BaseRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class FolderPickerAdapter extends BaseRecyclerViewAdapter<FolderPickerAdapter.FolderViewHolder> {
    private final OnFolderClickListener folderClickListener;
    private final List<Folder> folders = new ArrayList<>();

    public FolderPickerAdapter(Context context, ImageLoader imageLoader, OnFolderClickListener folderClickListener) {
        super(context, imageLoader);
        this.folderClickListener = folderClickListener;
    }

    public void setData(List<Folder> folders) {
        this.folders.clear();
        if (folders != null) {
            this.folders.addAll(folders);
        }
        notifyDataSetChanged();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout tile = new LinearLayout(getContext());
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int side = getContext().getResources().getDisplayMetrics().widthPixels / 2;
        tile.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
        TextView name = new TextView(getContext());
        name.setTextColor(Color.WHITE);
        tile.addView(name);
        return new FolderViewHolder(tile, image, name);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        Folder folder = folders.get(position);
        if (!folder.getImages().isEmpty()) {
            getImageLoader().loadImage(folder.getImages().get(0).getPath(), holder.image);
        }
        holder.name.setText(folder.getFolderName() + " (" + folder.getImages().size() + ")");
        holder.itemView.setOnClickListener(v -> folderClickListener.onFolderClick(folder));
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    static final class FolderViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        FolderViewHolder(LinearLayout itemView, ImageView image, TextView name) {
            super(itemView);
            this.image = image;
            this.name = name;
        }
    }
}
