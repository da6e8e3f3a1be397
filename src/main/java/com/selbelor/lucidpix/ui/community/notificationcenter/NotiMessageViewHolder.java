package com.selbelor.lucidpix.ui.community.notificationcenter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding3.view.RxView;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.gallery.IMessageItem;

import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

/**
 * A row of the notification centre: the sender's avatar, the message with its age and the post's
 * thumbnail. A tap on the row reports the position it was last bound at.
 */
public abstract class NotiMessageViewHolder extends RecyclerView.ViewHolder {

   public interface OnNotiClickListener {
      void onNotiClick(int position);
   }

   @BindView(R.id.noti_avatar)
   ImageView vhAvatar;
   @BindView(R.id.noti_message)
   TextView vhMessage;
   @BindView(R.id.noti_post_thumb)
   ImageView vhPostThumb;
   /**
    * The bound message's creation time in milliseconds, as text.
    */
   String createdAt;
   private int position;
   private OnNotiClickListener listener;

   NotiMessageViewHolder(View itemView, CompositeDisposable disposables) {
      super(itemView);
      ButterKnife.bind(this, itemView);
      disposables.add(RxView.clicks(itemView)
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe(click -> {
               if (listener != null) {
                  listener.onNotiClick(position);
               }
            }));
   }

   public abstract void bindBody(IMessageItem item);

   void setPosition(int position) {
      this.position = position;
   }

   boolean hasListener() {
      return listener != null;
   }

   void setListener(OnNotiClickListener listener) {
      this.listener = listener;
   }
}
