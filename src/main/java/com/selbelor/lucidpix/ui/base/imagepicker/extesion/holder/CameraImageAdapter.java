/*
 * Image grid adapter with an optional leading camera tile; when cameraEnabled is set, position 0
 * is the camera and image i sits at position i + 1. Selection is kept in selectedImages and
 * matched by path, not by object identity. Each bind gives the holder one throttled click
 * subscription, tracked per holder in imageClicks so that a rebind replaces it. A tap on an image
 * first asks imagePicker whether it may proceed, then adds or removes the image and reports the
 * whole selection to selectionListener.
 */
package com.selbelor.lucidpix.ui.base.imagepicker.extesion.holder;

import timber.log.Timber;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.model.ImageEx;
import com.nguyenhoanglam.imagepicker.listener.OnImageSelectionListener;
import com.nguyenhoanglam.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import com.jakewharton.rxbinding3.view.RxView;
import kotlin.Unit;

public final class CameraImageAdapter extends com.nguyenhoanglam.imagepicker.ui.common.BaseRecyclerViewAdapter {

    /**
     * When null, camera taps are only logged.
     */
    public CameraClickListener cameraCallback;
    public OnImageSelectionListener selectionListener;
    /**
     * Shifts every image position by one and changes the item count.
     */
    public boolean cameraEnabled;
    public List<Image> images = new ArrayList<>();
    public List<Image> selectedImages = new ArrayList<>();
    private com.nguyenhoanglam.imagepicker.listener.OnImageClickListener imagePicker;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Maps each holder to its current click subscription, so stale subscriptions can be disposed
     * on rebind.
     */
    private final Map<RecyclerView.ViewHolder, Disposable> imageClicks = new HashMap<>();

    /**
     * The given selection is copied into this adapter's own list.
     */
    public CameraImageAdapter(final Context context,
                              final com.nguyenhoanglam.imagepicker.ui.imagepicker.ImageLoader config,
                              List<Image> selectImages,
                              com.nguyenhoanglam.imagepicker.listener.OnImageClickListener imagePicker) {
        super(context, config);
        this.imagePicker = imagePicker;
        if (selectImages != null && !selectImages.isEmpty()) {
            selectedImages.addAll(selectImages);
        }
    }

    @Override
    public int getItemCount() {
        if (cameraEnabled) {
            return images.size() + 1;
        }
        return images.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (cameraEnabled && position == 0) {
            // 0 is the camera tile and 1 is an image; onCreateViewHolder inflates by the same
            // numbers.
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SelectableHolder viewHolder = (SelectableHolder) holder;
        // A rebind replaces the holder's earlier click subscription.
        final Disposable previousClick = imageClicks.remove(holder);
        // Removing from the CompositeDisposable also disposes the old subscription, so a reused
        // holder never fires two handlers.
        if (previousClick != null) {
            disposables.remove(previousClick);
        }

        if (viewHolder instanceof CameraIconHolder) {
            final CameraIconHolder h = (CameraIconHolder) holder;
            // throttleFirst lets through only the first tap in each one-second window.
            final Disposable click = RxView.clicks(h.itemView)
                    .throttleFirst(1L, TimeUnit.SECONDS)
                    .subscribe((ignored) -> onCameraClicked(ignored));
            imageClicks.put(h, click);
            disposables.add(click);
            return;
        }

        final ImageHolder h = (ImageHolder) holder;

        // Converts the row to an image index, e.g. camera on and position 3 gives image 2.
        final int adapterPosition = (cameraEnabled ? position - 1 : position);
        if (adapterPosition < 0) {
            return;
        }

        final Image image = images.get(adapterPosition);
        boolean alreadySelected = false;
        for (Image selectedImage : selectedImages) {
            if (selectedImage.getPath().equals(image.getPath())) {
                alreadySelected = true;
                break;
            }
        }

        // The depth icon shows only for ImageEx items with a non-empty thumbnailPath.
        boolean isEx = image instanceof ImageEx
                && !TextUtils.isEmpty(((ImageEx) image).thumbnailPath);
        h.depthIcon.setVisibility(isEx ? View.VISIBLE : View.GONE);

        this.getImageLoader().loadImage(image.getPath(), h.thumbnail);
        h.gifIndicator.setVisibility(com.nguyenhoanglam.imagepicker.helper.ImageHelper.isGifFormat(image) ? View.VISIBLE : View.GONE);
        h.alphaView.setAlpha(alreadySelected ? 0.5f : 0.0f);
        // Foreground needs API 23; below that, only the alpha overlay shows selection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            h.root.setForeground(alreadySelected
                    ? ContextCompat.getDrawable(getContext(), R.drawable.imagepicker_ic_selected)
                    : null);
        }

        // The state as bound is captured for the tap, and each toggle rebinds the row so the
        // captured value is refreshed.
        final boolean selected = alreadySelected;
        final Disposable click = RxView.clicks(h.itemView)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .subscribe((ignored) -> toggleSelection(h, selected, image, adapterPosition, ignored));
        imageClicks.put(h, click);
        disposables.add(click);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            final View itemView = getInflater().inflate(R.layout.imagepicker_item_camera_icon, parent, false);
            final CameraIconHolder holder = new CameraIconHolder(itemView);
            CameraIconHolder.applySelectableBackground(holder.topContainer);
            return holder;
        }

        final View itemView = getInflater().inflate(R.layout.imagepicker_item_image_ex, parent, false);
        final ImageHolder holder = new ImageHolder(itemView);
        ImageHolder.applySelectableBackground(holder.thumbnail);
        return holder;
    }

    /**
     * Appends without a duplicate check and notifies the listener; no rows are rebound.
     */
    public final void addImages(List<Image> images) {
        selectedImages.addAll(images);
        notifySelectionChanged();
    }

    private void notifySelectionChanged() {
        if (selectionListener != null) {
            selectionListener.onSelectionUpdate(selectedImages);
        }
    }

    /**
     * imagePicker.onImageClick returning false means the limit is reached. A selected image is
     * removed by its first path match even at the limit. position is an image index, so one is
     * added back for the row, e.g. image 2 rebinds row 3 with the camera on.
     */
    private void toggleSelection(final ImageHolder holder, final boolean selected,
                                 final Image image, final int position,
                                 Unit dummy) throws Exception {
        holder.getAdapterPosition();
        final boolean isLimitReached = !imagePicker.onImageClick(holder.itemView, position, selected);

        if (selected) {
            for (Iterator<Image> iterator = selectedImages.iterator(); iterator.hasNext(); ) {
                Image img = iterator.next();
                if (img.getPath().equals(image.getPath())) {
                    iterator.remove();
                    break;
                }
            }
            notifyItemChanged(cameraEnabled ? position + 1 : position);
            notifySelectionChanged();
        } else if (!isLimitReached) {
            // Added only below the limit; at the limit the selection stays as it is.
            selectedImages.add(image);
            notifyItemChanged(cameraEnabled ? position + 1 : position);
            notifySelectionChanged();
        }
    }

    private void onCameraClicked(Unit ignored) throws Exception {
        Timber.d("CameraIconHolder been clicked.");
        if (cameraCallback == null) {
            return;
        }
        cameraCallback.onCameraClick();
    }

    /**
     * The depth icon starts hidden and only onBindViewHolder shows it.
     */
    static final class ImageHolder extends SelectableHolder {
        private ConstraintLayout root;
        private ImageView thumbnail;
        private View alphaView;
        private View gifIndicator;
        private ImageView depthIcon;

        ImageHolder(View itemView) {
            super(itemView);
            root = (ConstraintLayout) itemView;
            thumbnail = (ImageView) itemView.findViewById(R.id.image_thumbnail);
            alphaView = itemView.findViewById(R.id.view_alpha);
            gifIndicator = itemView.findViewById(R.id.gif_indicator);
            depthIcon = (ImageView) itemView.findViewById(R.id.item_icon_depth_ex);

            depthIcon.setVisibility(View.GONE);
        }
    }

    static final class CameraIconHolder extends SelectableHolder {
        private ViewGroup topContainer;
        private ImageView cameraIcon;

        CameraIconHolder(View itemView) {
            super(itemView);
            topContainer = (ViewGroup) itemView.findViewById(R.id.item_top_container);
            cameraIcon = (ImageView) itemView.findViewById(R.id.camera_icon);
        }
    }
}
