/*
 * Binds one mask entry of a grid to its views: thumbnail, badge pills, download state, selected
 * state, name, and a lock cover showing the unlock month and day. The constructor wires the views,
 * sizes the item to the given width and loads a background bitmap. Each bind then redraws every
 * part from the Mask and re-subscribes the click stream in the caller's CompositeDisposable.
 * Clicks reach onItemClicked, which compares the position with the listener's focus position and
 * reports a needed download, a tap on a locked mask, or a new selection.
 */
package com.selbelor.lucidpix.ui.base.adapter.group;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import timber.log.Timber;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jakewharton.rxbinding3.view.RxView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.mask.DownloadableMask;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.mask.util.MaskTypeChecks;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import kotlin.Unit;

public class BaseMaskViewHolder extends BaseGroupViewHolder {

  @BindView(R.id.item_container)
  ConstraintLayout mItemRoot;
  @BindView(R.id.mask_layout)
  ConstraintLayout mLayoutItem;
  @BindView(R.id.item_mask)
  ImageView mImgVwMask;
  @BindView(R.id.item_download_background)
  View mDownloadBg;
  @BindView(R.id.item_download)
  ImageView mDownloadView;
  @BindView(R.id.item_download_progress)
  DonutProgress mDownloadProgress;
  @BindView(R.id.item_badge)
  ImageView mVwItemBadge;
  @BindView(R.id.mask_layout_shadow)
  ConstraintLayout mHintContainer;
  @BindView(R.id.mask_name)
  TextView mTxtVwMaskName;
  @BindView(R.id.item_cover)
  View itemCover;
  @BindView(R.id.lock_date_layout)
  View itemLockTimeLayout;
  @BindView(R.id.lock_month)
  TextView itemLockMonth;
  @BindView(R.id.lock_date)
  TextView itemLockDate;
  @BindView(R.id.text_pill)
  TextView itemTxtPill;
  @BindView(R.id.pill_badge_container)
  ViewGroup itemTxtPillContainer;
  @BindView(R.id.badge_pill)
  ImageView itemImgPill;

  private final RequestOptions requestOptions;
  private final CompositeDisposable disposables;
  /**
   * The click subscription of the current bind, kept so the next bind can drop it.
   */
  private Disposable clickDisposable;
  private final Date currentDate;
  /**
   * Set from outside; when true, badge type 3 no longer shows the super pill.
   */
  boolean proUnlocked;

  BaseMaskViewHolder(View itemView, RequestOptions requestOptions, CompositeDisposable disposables, Date currentDate, int itemWidth) {
    super(itemView);
    // Must run before mLayoutItem is read below, since the bound fields are null until then.
    ButterKnife.bind(this, itemView);
    this.requestOptions = requestOptions;
    this.disposables = disposables;
    this.currentDate = currentDate;
    ViewGroup.LayoutParams layoutParams = mLayoutItem.getLayoutParams();
    layoutParams.width = itemWidth;
    mLayoutItem.setLayoutParams(layoutParams);
    // The template is set as the image view's background, so the thumbnail loaded into the same
    // view in bind draws on top of it.
    Glide.with(mImgVwMask.getContext()).asBitmap().load(R.drawable.template_bg).apply(requestOptions).into(new CustomTarget<Bitmap>() {
      @Override
      public void onLoadCleared(Drawable drawable) {

      }

      @Override
      public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        mImgVwMask.setBackground(new BitmapDrawable(mImgVwMask.getContext().getResources(), bitmap));
      }
    });
  }

  /**
   * Returns -1 when no listener is attached, so no non-negative position compares equal and
   * nothing shows as selected.
   */
  private int getSelectedPosition() {
    if (holderListener == null) {
      return -1;
    }
    return holderListener.getFocusPosition();
  }

  /**
   * A downloadable mask that still needs a download goes to onMaskChosen even if its position is
   * already selected. Past the selected-position check, only non-downloadable masks act: locked
   * ones call onItemTapped, unlocked ones onPositionSelected.
   */
  private void onItemClicked(Mask mask, int position, Unit aVoid) throws Exception {
    Timber.d("MaskAdapter.MaskViewHolder been clicked;");
    if (mask.isDownloadable() && holderListener != null && ((DownloadableMask) mask).needsDownload()) {
      holderListener.onMaskChosen(mask, position);
    }
    if (position == getSelectedPosition()) {
      return;
    }
    if (!mask.isDownloadable()) {
      if (!mask.isUnlocked(currentDate)) {
        if (holderListener != null) {
          holderListener.onItemTapped();
        }
      } else {
        if (holderListener != null) {
          holderListener.onPositionSelected(position);
        }
      }
    }
  }

  private static void logClickError(Throwable throwable) throws Exception {
    Timber.e(throwable, "MaskViewHolder selected callback");
  }

  /**
   * Sets every view it touches on each call because the holder is reused for other masks; a null
   * mask only records the position and keeps the previous content.
   */
  final void bind(int position, Mask<?> mask) {
    super.bindPosition(position);
    if (mask == null) return;

    Glide.with(mImgVwMask.getContext()).load(mask.getThumbnail()).apply(requestOptions).into(mImgVwMask);

    // Badge types 1 and 3 use the image pill and types 2 and 4 the text pill; any other type, such
    // as 0, hides both.
    final boolean isNew = mask.getBadgeType() == 1;
    final boolean isSuper = mask.getBadgeType() == 3 && !proUnlocked;
    final boolean isCrown = mask.getBadgeType() == 2;
    final boolean isPro = mask.getBadgeType() == 4;
    if (isNew) {
      Glide.with(itemImgPill.getContext()).load(R.drawable.ic_lp_badge_pill_new).into(itemImgPill);
    } else if (isSuper) {
      Glide.with(itemImgPill.getContext()).load(R.drawable.ic_lp_badge_pill_super).into(itemImgPill);
    }
    itemImgPill.setVisibility(isNew || isSuper ? View.VISIBLE : View.GONE);
    if (isCrown) {
      itemTxtPill.setBackgroundResource(R.drawable.background_item_mask_badge_new);
      itemTxtPill.setText("CROWN");
    } else if (isPro) {
      itemTxtPill.setBackgroundResource(R.drawable.background_item_mask_badge_pro);
      itemTxtPill.setText("FESTIVAL");
    }
    itemTxtPill.setVisibility(isCrown || isPro ? View.VISIBLE : View.GONE);
    // The container follows only the text pill, so it is gone whenever the badge type is not 2 or
    // 4.
    itemTxtPillContainer.setVisibility(itemTxtPill.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

    mVwItemBadge.setVisibility(View.GONE);

    if (mask.isDownloadable()) {
      DownloadableMask downloadableMask = (DownloadableMask) mask;
      if (downloadableMask.isDownloading()) {
        mDownloadBg.setVisibility(View.VISIBLE);
        mDownloadView.setVisibility(View.INVISIBLE);
        mDownloadProgress.setVisibility(View.VISIBLE);
        // A progress of 42 shows the text 42% and fills the donut to 42.
        mDownloadProgress.setText(downloadableMask.downloadProgress + "%");
        mDownloadProgress.setProgress(downloadableMask.downloadProgress);
      } else {
        mDownloadProgress.setVisibility(View.INVISIBLE);
        mDownloadBg.setBackgroundResource(R.drawable.background_download_item);
        mDownloadBg.setVisibility(View.VISIBLE);
        mDownloadView.setImageResource(R.drawable.ic_file_download_white_20dp);
        mDownloadView.setVisibility(View.VISIBLE);
      }
    } else {
      mDownloadBg.setVisibility(View.INVISIBLE);
      mDownloadView.setVisibility(View.INVISIBLE);
      mDownloadProgress.setVisibility(View.INVISIBLE);
    }

    // Removing from the CompositeDisposable also disposes the old subscription, so a recycled
    // holder stops delivering clicks for its previous mask and position.
    if (clickDisposable != null) {
      disposables.remove(clickDisposable);
    }
    // throttleFirst passes the first click and drops others within the next second; errors are
    // only logged.
    clickDisposable = RxView.clicks(mItemRoot)
        .throttleFirst(1, TimeUnit.SECONDS)
        .subscribe(o -> onItemClicked(mask, position, o),
            throwable -> logClickError(throwable));
    disposables.add(clickDisposable);

    mHintContainer.setSelected(position == getSelectedPosition());
    mTxtVwMaskName.setSelected(position == getSelectedPosition());

    // A null or empty name clears the text view.
    String name = mask.getName();
    if (name != null && !name.isEmpty()) {
      mTxtVwMaskName.setText(name);
    } else {
      mTxtVwMaskName.setText("");
    }

    // Locked masks get the cover. The month and day labels appear only when an unlock date exists
    // and use Locale.US, so a day of 5 reads 05.
    if (!mask.isUnlocked(currentDate)) {
      itemCover.setVisibility(View.VISIBLE);
      Date unlockDate = mask.getUnlockDate();
      if (unlockDate != null) {
        itemLockTimeLayout.setVisibility(View.VISIBLE);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM", Locale.US);
        itemLockMonth.setText(simpleDateFormat.format(unlockDate));
        simpleDateFormat = new SimpleDateFormat("dd", Locale.US);
        itemLockDate.setText(simpleDateFormat.format(unlockDate));
      } else {
        itemLockTimeLayout.setVisibility(View.GONE);
      }
    } else {
      itemCover.setVisibility(View.GONE);
      itemLockTimeLayout.setVisibility(View.GONE);

      // An unlocked mask whose badge type passes MaskTypeChecks.isTypeFour is set to 0 on the mask
      // itself, so later binds hide both pills; the pills already drawn in this call stay.
      if (MaskTypeChecks.isTypeFour(mask.getBadgeType())) {
        mask.setBadgeType(0);
      }
    }
  }
}
