/*
 * Binds community posts to feed tiles and passes taps to a listener without acting on them itself.
 * The adapter keeps its own copy of the list handed to setItems and redraws every tile on each
 * call. A like tap changes the item's count in place before the listener hears of it, so a later
 * rebind shows the new count.
 */
package com.selbelor.lucidpix.ui.community.nav.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tiles of the community feed: the post's picture, its caption and author, and a like button with
 * the post's like count (carried in the item's timestamp).
 */
public final class GalleryFeedAdapter extends RecyclerView.Adapter<GalleryFeedAdapter.PostHolder> {

  /**
   * Implemented by the feed fragment, which passes both events on to its presenter.
   */
  public interface Listener {

    void onItemClicked(IGalleryItem<?> item, int position);

    void onLikeClicked(IGalleryItem<?> item, boolean like);
  }

  /**
   * A private copy, so later changes to the caller's list don't reach it until the next setItems.
   */
  private final List<IGalleryItem<?>> items = new ArrayList<>();
  private final Listener listener;

  public GalleryFeedAdapter(Listener listener) {
    this.listener = listener;
  }

  /**
   * Replaces the whole list and rebinds every tile, so paging in more items also redraws the ones
   * already shown.
   */
  public void setItems(List<IGalleryItem<?>> newItems) {
    items.clear();
    items.addAll(newItems);
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public PostHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new PostHolder(LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_community_post, parent, false));
  }

  @Override
  public void onBindViewHolder(@NonNull PostHolder holder, int position) {
    IGalleryItem<?> item = items.get(position);
    Glide.with(holder.itemView).load(item.getImage()).centerCrop().into(holder.image);
    holder.caption.setText(item.getSubtitle());
    holder.author.setText(item.getDisplayName());
    holder.like.setChecked(item.isLiked());
    holder.like.setText(FormatUtils.formatCount(item.getTimestamp()));
    // The position is read at tap time rather than captured at bind, so it stays right if items
    // have moved since.
    holder.itemView.setOnClickListener(v -> listener.onItemClicked(item, holder.getAdapterPosition()));
    // A CheckBox toggles its checked state before its click listener runs, so isChecked here is
    // the new state; an unliked post showing 10 becomes checked, its count goes to 11 and the
    // listener gets like = true.
    holder.like.setOnClickListener(v -> {
      // The count follows the box: one more on a like, one less on an unlike.
      item.setTimestamp(item.getTimestamp() + (holder.like.isChecked() ? 1 : -1));
      holder.like.setText(FormatUtils.formatCount(item.getTimestamp()));
      listener.onLikeClicked(item, holder.like.isChecked());
    });
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * Looks up the tile's views once per inflated layout, so binding doesn't search the view tree
   * again.
   */
  static final class PostHolder extends RecyclerView.ViewHolder {

    final ImageView image;
    final TextView caption;
    final TextView author;
    final CheckBox like;

    PostHolder(View itemView) {
      super(itemView);
      image = itemView.findViewById(R.id.community_post_image);
      caption = itemView.findViewById(R.id.community_post_caption);
      author = itemView.findViewById(R.id.community_post_author);
      like = itemView.findViewById(R.id.community_post_like);
    }
  }
}
