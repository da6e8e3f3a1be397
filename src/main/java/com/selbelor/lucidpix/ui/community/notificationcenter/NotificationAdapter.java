/*
 * Feeds notification messages into a RecyclerView: each item's trimmed type string picks one of
 * five holder kinds, or a zero-height empty row for any other type. Every holder inflates the same
 * row layout and fills an avatar, an optional post thumbnail and a message. The message is
 * spannable text: a formatted string with the actor's name in bold, then a grey short age from
 * getRelativeTimeStamp. Taps go from a holder through one shared callback, which checks the
 * position against the list before passing the position and type to the screen's listener.
 * release() clears the shared disposables and drops the list and listeners, after which the
 * adapter reports zero items.
 */
package com.selbelor.lucidpix.ui.community.notificationcenter;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.gallery.IMessageItem;
import com.selbelor.lucidpix.model.gallery.MessageItem.MessageType;
import com.selbelor.lucidpix.model.gallery.MessageItem.PostAuthor;
import com.selbelor.lucidpix.model.gallery.MessageItem.PostImage;
import com.selbelor.lucidpix.model.gallery.MessageItem.PostSender;
import com.selbelor.lucidpix.model.gallery.MessageItem.UserProfile;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.base.Releasable;
import com.selbelor.lucidpix.ui.base.adapter.LoadMoreAdapter;

import io.reactivex.disposables.CompositeDisposable;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

/**
 * notification center adapter
 */
public final class NotificationAdapter extends RecyclerView.Adapter
      implements LoadMoreAdapter, Releasable {

   /**
    * Passed to every holder on creation, so clearing it in release() disposes what all holders
    * added to it at once.
    */
   private final CompositeDisposable disposables = new CompositeDisposable();
   /**
    * Nothing in this class adds to the list. It is read by position here, and release() clears and
    * then nulls it; getItemCount and the click callback treat null as empty.
    */
   List<IMessageItem> items = new ArrayList<>();
   private NotiItemClickListener listener;
   /**
    * One callback instance is shared by all holders and receives the holder's bound position. It
    * ignores taps once release() has nulled the listener or list, and when the position is past
    * the end, e.g. a tap reporting position 5 on a 5-item list.
    */
   private NotiMessageViewHolder.OnNotiClickListener clickListener =
         position -> {
            Timber.d("notiMessage [%d] been clicked", position);
            if (this.listener == null) return;
            if (this.items == null) return;

            if (this.items.size() > position) {
               this.listener.onNotiClicked(position, this.items.get(position).getType());
            }
         };

   /**
    * The listener may be null, in which case taps are only logged.
    */
   public NotificationAdapter(NotiItemClickListener listener) {
      this.listener = listener;
   }

   /**
    * appends the message body with the first of the given texts in bold
    */
   static void formatMsgBody(SpannableStringBuilder sb, String body, String[] boldTexts) {
      // The bold range comes from searching the body for the first entry of boldTexts, so that
      // text must occur in the body. For example, body "Ann liked your post" with "Ann" bolds
      // characters 0 to 3. An empty body appends nothing.
      if (TextUtils.isEmpty(body)) {
         Timber.d("formatMsgBody can't be empty");
         return;
      }

      final SpannableString msg = new SpannableString(body);
      final String bold = boldTexts[0];
      final int start = body.indexOf(bold);
      // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the name from taking on the
      // bold style.
      msg.setSpan(new StyleSpan(Typeface.BOLD), start, start + bold.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sb.append(msg);
   }

   /**
    * short age of a millisecond timestamp, e.g. "3h"; null for no timestamp, empty for one in the future
    */
   static CharSequence getRelativeTimeStamp(String createdAt) {
      // createdAt is read as epoch milliseconds written in decimal; a non-numeric value makes
      // Long.parseLong throw NumberFormatException.
      if (TextUtils.isEmpty(createdAt))
         return null;

      final long now = System.currentTimeMillis();
      final long createdAtLong = Long.parseLong(createdAt);
      final long diff = now - createdAtLong;
      Timber.d("getRelativeTimeStamp[%d] createAtLong[%d]", diff, createdAtLong);
      // diff is below zero when the timestamp is ahead of this device's clock.
      if (diff < 0L)
         return "";

      // Units are tried from largest to smallest, and the first nonzero whole count wins, with the
      // rest truncated. For example, a diff of 5,400,000 ms gives 0 years, 0 weeks, 0 days and 1
      // hour, so "1h". There is no month step, so 40 days shows as "5w".
      final long years = diff / DateUtils.YEAR_IN_MILLIS;
      if (years > 0L)
         return years + "y";

      final long weeks = diff / DateUtils.WEEK_IN_MILLIS;
      if (weeks > 0L)
         return weeks + "w";

      final long days = diff / DateUtils.DAY_IN_MILLIS;
      if (days > 0L)
         return days + "d";

      final long hours = diff / DateUtils.HOUR_IN_MILLIS;
      if (hours > 0L)
         return hours + "h";

      final long minutes = diff / DateUtils.MINUTE_IN_MILLIS;
      if (minutes > 0L)
         return minutes + "m";

      // Ages under ten seconds read "now": 5,000 ms gives 5 seconds and "now", while 15,000 ms
      // gives "15s".
      final long seconds = diff / DateUtils.SECOND_IN_MILLIS;
      if (seconds > 0L)
         return (seconds >= 10L) ? seconds + "s" : "now";

      // Reached only when diff is 0 to 999 ms; the platform formats the zero-length span from now
      // to now with abbreviated relative wording.
      return DateUtils.getRelativeTimeSpanString(now, now, DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE);
   }

   /**
    * Always false, so the LoadMoreAdapter contract sees paging as disabled for this list.
    */
   @Override
   public boolean isLoadMoreEnabled() {
      return false;
   }

   /**
    * Clears the disposables that every holder received, then empties and nulls the list and drops
    * both the outer listener and the shared callback.
    */
   @Override
   public void release() {
      if (disposables.size() > 0)
         disposables.clear();

      if (this.items != null && this.items.size() > 0) {
         this.items.clear();
      }
      this.items = null;
      this.listener = null;
      this.clickListener = null;
   }

   @Override
   public int getItemCount() {
      // A released adapter, whose list is null, reports zero rows.
      return ((this.items == null) ? 0 : this.items.size());
   }

   @Override
   public int getItemViewType(int position) {
      // The empty-list guard returns -1, the same code as an unknown type.
      if (this.items == null || this.items.isEmpty())
         return -1;

      // Types are compared after trimming, so " ch_post_liked" with a leading space still maps to
      // 2. The codes 0 to 4 must match the cases in onCreateViewHolder.
      switch (this.items.get(position).getType().trim()) {
         case "ch_referrer_reward":
            return 0;
         case "ch_post_selected":
            return 1;
         case "ch_post_liked":
            return 2;
         case "ch_user_followed":
            return 3;
         case "ch_new_post":
            return 4;
      }
      // Any other type string falls to -1, which onCreateViewHolder turns into an EmptyViewHolder.
      return -1;
   }

   @NonNull
   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // Every kind inflates item_notification_message with attachToRoot false, so the row gets
      // layout params from the parent without being added to it. EmptyViewHolder relies on those
      // params existing.
      switch (viewType) {
         case 0:
            return new ReferrerRewardViewHolder(
                  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_message, parent, false),
                  disposables);
         case 1:
            return new PostSelectedViewHolder(
                  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_message, parent, false),
                  disposables);
         case 2:
            return new LikeViewHolder(
                  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_message, parent, false),
                  disposables);
         case 3:
            return new FollowViewHolder(
                  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_message, parent, false),
                  disposables);
         case 4:
            return new NewPostViewHolder(
                  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_message, parent, false),
                  disposables);
      }

      // Reached for -1 and any other code not listed above.
      return new EmptyViewHolder(
            LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_message, parent, false),
            disposables);
   }

   @Override
   public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      // Every holder made by onCreateViewHolder extends NotiMessageViewHolder, so the cast holds.
      final NotiMessageViewHolder vh = (NotiMessageViewHolder) holder;
      // The position is set on each bind because a recycled holder may now show another row, and
      // the click callback reports this position.
      vh.setPosition(position);
      // The shared callback is attached once per holder, and again only after onViewRecycled has
      // removed it.
      if (!vh.hasListener())
         vh.setListener(this.clickListener);

      vh.bindBody(this.items.get(position));
   }

   @Override
   public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
      // When the hosting BaseActivity reports it is not active, the holder lets go of the shared
      // callback, and the next bind attaches it again. Contexts that are not a BaseActivity keep
      // it.
      final NotiMessageViewHolder vh = (NotiMessageViewHolder) holder;
      if (vh.itemView.getContext() instanceof BaseActivity &&
            (!((BaseActivity) vh.itemView.getContext()).isActive())) {
         vh.setListener(null);
      }
      super.onViewRecycled(vh);
   }

   /**
    * referred reward notification message view holder
    */
   static final class ReferrerRewardViewHolder extends NotiMessageViewHolder {


      ReferrerRewardViewHolder(View itemView, CompositeDisposable disposables) {
         super(itemView, disposables);
         ButterKnife.bind(this, itemView);
      }

      @Override
      public void bindBody(IMessageItem item) {
         // The timestamp is stored on the holder before the payload check, so it is updated even
         // when the payload is not a MessageType.
         this.createdAt = item.getCreatedAt();
         if (item.getPayload() instanceof MessageType) {
            final MessageType type = (MessageType) item.getPayload();

            // Serializing the payload with Gson serves only this debug log.
            Timber.d("bindData with[%s]", new Gson().toJson(type));

            // The avatar is always the app's round launcher icon, circle-cropped, with RGB_565
            // decoding preferred, which uses two bytes per pixel instead of four.
            Glide.with(this.itemView.getContext())
                  .load(R.drawable.ic_launcher_round)
                  .placeholder(R.drawable.ic_anonymous)
                  .error((int) R.drawable.ic_anonymous)
                  .apply(RequestOptions.circleCropTransform().format(DecodeFormat.PREFER_RGB_565))
                  .into(this.vhAvatar);

            SpannableStringBuilder sb = new SpannableStringBuilder();

            final SpannableString msg =
                  new SpannableString(this.itemView.getResources().getString(R.string.noti_referrer_reward_receive_content));
            sb.append(msg);

            // The age is appended after the body and a space, drawn grey. A null or empty age adds
            // nothing.
            final CharSequence time = getRelativeTimeStamp(this.createdAt);
            if (!TextUtils.isEmpty(time)) {
               final SpannableString t = new SpannableString(time);
               final int chatSubTextColor = this.itemView.getResources().getColor(R.color.lucid_grey_003);
               t.setSpan(new ForegroundColorSpan(chatSubTextColor), 0, t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
               sb.append(' ').append(t);
            }

            this.vhMessage.setText(sb, TextView.BufferType.SPANNABLE);
         }
      }
   }

   /**
    * user followed notification message view holder
    */
   static final class FollowViewHolder extends NotiMessageViewHolder {


      FollowViewHolder(View itemView, CompositeDisposable disposables) {
         super(itemView, disposables);
      }

      @Override
      public void bindBody(IMessageItem item) {
         this.createdAt = item.getCreatedAt();
         if (item.getPayload() instanceof UserProfile) {
            final UserProfile following = (UserProfile) item.getPayload();
            final String avatar = following.avatarUrl;
            // With no avatar URL, no Glide request is made and the avatar view is left as it was.
            if (!TextUtils.isEmpty(avatar)) {
               Glide.with(this.itemView.getContext())
                     .load(avatar)
                     .placeholder(R.drawable.ic_anonymous)
                     .error((int) R.drawable.ic_anonymous)
                     .apply(RequestOptions.circleCropTransform().format(DecodeFormat.PREFER_RGB_565))
                     .into(this.vhAvatar);
            }
            // All holder kinds share one layout, so each sets the thumbnail visibility itself; a
            // follow has no post, so the thumbnail is hidden.
            this.vhPostThumb.setVisibility(View.GONE);

            SpannableStringBuilder sb = new SpannableStringBuilder();

            // A missing name falls back to "A User", so the text handed to formatMsgBody for
            // bolding is never empty.
            String author = TextUtils.isEmpty(following.name) ? "A User" : following.name;
            formatMsgBody(sb, this.itemView.getResources().getString(R.string.noti_item_follow, author),
                  new String[]{author});

            final CharSequence time = getRelativeTimeStamp(this.createdAt);
            if (!TextUtils.isEmpty(time)) {
               final SpannableString t = new SpannableString(time);
               final int chatSubTextColor = this.itemView.getResources().getColor(R.color.lucid_grey_003);
               t.setSpan(new ForegroundColorSpan(chatSubTextColor), 0, t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
               sb.append(' ').append(t);
            }

            this.vhMessage.setText(sb, TextView.BufferType.SPANNABLE);
         }
      }
   }

   /**
    * user new post notification message view holder
    */
   static final class NewPostViewHolder extends NotiMessageViewHolder {


      NewPostViewHolder(View itemView, CompositeDisposable disposables) {
         super(itemView, disposables);
      }

      @Override
      public void bindBody(IMessageItem item) {
         this.createdAt = item.getCreatedAt();
         if (item.getPayload() instanceof PostAuthor) {
            final PostAuthor form = (PostAuthor) item.getPayload();
            final String author = form.avatarUrl;
            if (!TextUtils.isEmpty(author)) {
               Glide.with(this.itemView.getContext())
                     .load(author)
                     .placeholder(R.drawable.ic_anonymous)
                     .error((int) R.drawable.ic_anonymous)
                     .apply(RequestOptions.circleCropTransform().format(DecodeFormat.PREFER_RGB_565))
                     .into(this.vhAvatar);
            }

            // The post thumbnail has no circle crop and uses template_bg as both placeholder and
            // error image.
            final String postThumb = form.imageUrl;
            if (!TextUtils.isEmpty(postThumb)) {
               Glide.with(this.itemView.getContext())
                     .load(postThumb)
                     .placeholder(R.drawable.template_bg)
                     .error(R.drawable.template_bg)
                     .format(DecodeFormat.PREFER_RGB_565)
                     .into(this.vhPostThumb);
            }
            // Set explicitly on every bind, since the follow kind hides this same view in the
            // shared layout.
            this.vhPostThumb.setVisibility(View.VISIBLE);

            SpannableStringBuilder sb = new SpannableStringBuilder();

            // The name shown and bolded is form.name with the "A User" fallback; form.avatarUrl,
            // held in the variable author, only feeds the avatar.
            String authorName = TextUtils.isEmpty(form.name) ? "A User" : form.name;
            formatMsgBody(sb, this.itemView.getResources().getString(R.string.noti_item_new_post, authorName),
                  new String[]{authorName});

            final CharSequence time = getRelativeTimeStamp(this.createdAt);
            if (!TextUtils.isEmpty(time)) {
               final SpannableString t = new SpannableString(time);
               final int chatSubTextColor = this.itemView.getResources().getColor(R.color.lucid_grey_003);
               t.setSpan(new ForegroundColorSpan(chatSubTextColor), 0, t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
               sb.append(' ').append(t);
            }

            this.vhMessage.setText(sb, TextView.BufferType.SPANNABLE);
         }
      }
   }

   /**
    * someone liked notification message view holder
    */
   static final class LikeViewHolder extends NotiMessageViewHolder {


      LikeViewHolder(View itemView, CompositeDisposable disposables) {
         super(itemView, disposables);
      }

      @Override
      public void bindBody(IMessageItem item) {
         this.createdAt = item.getCreatedAt();
         // A like carries a PostSender payload, which supplies the avatar URL, the name and an
         // image URL shown as the thumbnail.
         if (item.getPayload() instanceof PostSender) {
            final PostSender sender = (PostSender) item.getPayload();
            final String avatar = sender.avatarUrl;
            if (!TextUtils.isEmpty(avatar)) {
               Glide.with(this.itemView.getContext())
                     .load(avatar)
                     .placeholder(R.drawable.ic_anonymous)
                     .error((int) R.drawable.ic_anonymous)
                     .apply(RequestOptions.circleCropTransform().format(DecodeFormat.PREFER_RGB_565))
                     .into(this.vhAvatar);
            }

            final String post = sender.imageUrl;
            if (!TextUtils.isEmpty(post)) {
               Glide.with(this.itemView.getContext())
                     .load(post)
                     .placeholder(R.drawable.template_bg)
                     .error(R.drawable.template_bg)
                     .format(DecodeFormat.PREFER_RGB_565)
                     .into(this.vhPostThumb);
            }
            this.vhPostThumb.setVisibility(View.VISIBLE);

            SpannableStringBuilder sb = new SpannableStringBuilder();

            String likeName = TextUtils.isEmpty(sender.name) ? "A User" : sender.name;
            formatMsgBody(sb, this.itemView.getResources().getString(R.string.noti_item_liked, likeName),
                  new String[]{likeName});

            final CharSequence time = getRelativeTimeStamp(this.createdAt);
            if (!TextUtils.isEmpty(time)) {
               final SpannableString t = new SpannableString(time);
               final int chatSubTextColor = this.itemView.getResources().getColor(R.color.lucid_grey_003);
               t.setSpan(new ForegroundColorSpan(chatSubTextColor), 0, t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
               sb.append(' ').append(t);
            }

            this.vhMessage.setText(sb, TextView.BufferType.SPANNABLE);
         }
      }
   }

   /**
    * someone's post was selected
    * shown with the app icon as avatar
    */
   static final class PostSelectedViewHolder extends NotiMessageViewHolder {


      PostSelectedViewHolder(View itemView, CompositeDisposable disposables) {
         super(itemView, disposables);
      }

      @Override
      public void bindBody(IMessageItem item) {
         this.createdAt = item.getCreatedAt();
         Timber.d("bindBody PostSelectedViewHolder");
         // The payload supplies only the thumbnail. The avatar is the app's launcher icon, and the
         // text is a fixed string resource with no bold part.
         if (item.getPayload() instanceof PostImage) {
            final PostImage image = (PostImage) item.getPayload();
            Glide.with(this.itemView.getContext())
                  .load(R.drawable.ic_launcher_round)
                  .placeholder(R.drawable.ic_anonymous)
                  .error((int) R.drawable.ic_anonymous)
                  .apply(RequestOptions.circleCropTransform().format(DecodeFormat.PREFER_RGB_565))
                  .into(this.vhAvatar);

            final String postThumb = image.imageUrl;
            if (!TextUtils.isEmpty(postThumb)) {
               // Unlike the like and new-post thumbnails, this one is centre-cropped.
               Glide.with(this.itemView.getContext())
                     .load(postThumb)
                     .placeholder(R.drawable.template_bg)
                     .error(R.drawable.template_bg)
                     .centerCrop()
                     .format(DecodeFormat.PREFER_RGB_565)
                     .into(this.vhPostThumb);
            }
            this.vhPostThumb.setVisibility(View.VISIBLE);

            this.vhPostThumb.setVisibility(View.VISIBLE);

            SpannableStringBuilder sb = new SpannableStringBuilder();

            final SpannableString msg =
                  new SpannableString(this.itemView.getResources().getString(R.string.noti_item_audit_approve));
            sb.append(msg);

            final CharSequence time = getRelativeTimeStamp(this.createdAt);
            if (!TextUtils.isEmpty(time)) {
               final SpannableString t = new SpannableString(time);
               final int chatSubTextColor = this.itemView.getResources().getColor(R.color.lucid_grey_003);
               t.setSpan(new ForegroundColorSpan(chatSubTextColor), 0, t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
               sb.append(' ').append(t);
            }

            this.vhMessage.setText(sb, TextView.BufferType.SPANNABLE);
         }
      }
   }

   /**
    * unknown message types collapse to a zero-height row
    */
   static final class EmptyViewHolder extends NotiMessageViewHolder {

      EmptyViewHolder(View itemView, CompositeDisposable disposables) {
         super(itemView, disposables);

         // Height 0 lets rows of unknown type take no space while getItemCount still counts them,
         // so adapter positions stay aligned with the list.
         ViewGroup.LayoutParams params = itemView.getLayoutParams();
         params.height = 0;
         itemView.setLayoutParams(params);
      }

      @Override
      public void bindBody(IMessageItem item) {
         // Only the timestamp is stored; nothing is drawn.
         this.createdAt = item.getCreatedAt();
      }
   }

   /**
    * Receives the tapped position and the item's raw, untrimmed type string.
    */
   public interface NotiItemClickListener {
      void onNotiClicked(int position, String type);
   }
}
