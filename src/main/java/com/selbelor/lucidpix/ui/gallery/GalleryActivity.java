/*
 * Shows saved photos in a three-column grid where the user can open or delete them, with an
 * optional banner ad. onCreate builds the presenter, binds views, decides whether to show and load
 * the banner, and wires the grid's click handlers. onResume attaches the view and reloads photos,
 * and onStop detaches it. A tap returns the photo to the caller when the screen was opened with
 * the pick action, and otherwise opens it for editing or preview. Deletions come back through
 * showDeleteResult, which triggers another reload.
 */
package com.selbelor.lucidpix.ui.gallery;

import timber.log.Timber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ads.AdConfig;
import com.selbelor.lucidpix.ads.AdManager;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.repository.photo.PhotoRepositoryImpl;
import com.selbelor.lucidpix.model.photo.DefectivePhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.base.adapter.PhotoAdapter;
import com.selbelor.lucidpix.ui.edit.EditActivity;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.analytics.AnalyticsLabels;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.lucidpix.ui.preview.PreviewActivity;
import com.selbelor.util.AppStorage;
import com.selbelor.util.ToastUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Collections;
import java.util.List;

public class GalleryActivity extends BaseActivity implements GalleryContract.GalleryView {

    @BindView(R.id.tool_bar) Toolbar mToolbar;
    @BindView(R.id.no_images_layout) View mNoImagesLayout;
    @BindView(R.id.banner_ad_container) MoPubView mBannerAdView;
    @BindView(R.id.gallery_recyclerview) RecyclerView mRecyclerView;
    /**
     * Created on the first ad setup and reused after that; onDestroy removes it from the banner.
     */
    private MoPubView.BannerAdListener adListener;
    /**
     * Created in onCreate; its view is attached only between onResume and onStop.
     */
    GalleryContract.GalleryPresenter<GalleryContract.GalleryView> presenter;
    private GridLayoutManager layoutManager;
    private PhotoAdapter adapter;

    /**
     * Tags the intent with the pick action, so openPhoto returns the chosen photo as a result
     * instead of opening it.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.setAction("com.selbelor.lucidpix.PICK_3D_PHOTO");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the gallery without the pick action, so taps open photos for viewing or editing.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, GalleryActivity.class));
    }

    private void openPhoto(final IPhoto iPhoto) {
        Timber.d("Selected: %s", iPhoto.toString());
        Intent intent = this.getIntent();
        boolean isPickAction = false;
        // A missing launch intent is treated as a normal, non-pick launch.
        if (intent != null) {
            isPickAction = "com.selbelor.lucidpix.PICK_3D_PHOTO".equals(intent.getAction());
        }
        if (isPickAction) {
            // Reuses the launch intent to carry the result. -1 is Activity.RESULT_OK, and
            // finishing hands the photo back to the caller of startForResult.
            Intent resultIntent = getIntent();
            resultIntent.putExtra("photo", iPhoto);
            setResult(-1, resultIntent);
            finish();
            return;
        }
        // DefectivePhoto instances go to the editor; all other photos open in the preview screen.
        if (iPhoto instanceof DefectivePhoto) {
            EditActivity.start(this.getContext(), iPhoto);
        } else {
            PreviewActivity.launch(this, iPhoto, 4);
        }
    }

    @Override
    public final void showEmptyState() {
        mRecyclerView.setVisibility(View.GONE);
        mNoImagesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void showPhotos(List<IPhoto> photos) {
        // A null or empty list shows the empty state instead of handing nothing to the adapter.
        if (photos == null || photos.isEmpty()) {
            this.showEmptyState();
            return;
        }
        // Both visibilities are set on each call because an earlier call may have hidden the grid.
        mNoImagesLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        adapter.setPhotos(photos);
    }

    @Override
    public final void showDeleteResult(boolean success) {
        if (success) {
            this.showToast(R.string.success_delete_3d_image);
        } else {
            this.showToast(R.string.error_delete_3d_image);
        }
        // Reloads after either outcome, so the grid reflects whichever files were actually
        // removed.
        presenter.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_gallery);
        // The presenter gets its own disposable container, the shared scheduler provider and a
        // repository rooted at the app's images directory.
        presenter = new GalleryPresenterImpl<>(
                new io.reactivex.disposables.CompositeDisposable(),
                SchedulerProvider.getInstance(),
                new PhotoRepositoryImpl(AppStorage.getInstance().getImagesDir()));

        // Binding must happen before any view field below is used.
        unbinder = ButterKnife.bind(this);

        int status = AdManager.getAdStatus();
        if (TextUtils.equals("prod", "dev")) {
            if (-1 == status) {
                ToastUtils.showToastText(this, "No ad, unknown");
            } else if (1 == status) {
                ToastUtils.showToastText(this, "No ad, cloud disabled");
            } else if (2 == status) {
                ToastUtils.showToastText(this, "No ad, new user protect");
            }
        }

        // The ad status code is logged on each creation, whether or not an ad is then requested.
        Bundle bundle = new Bundle();
        bundle.putInt("code", status);
        AnalyticsHub.logEventWithParams("ad_status", bundle);

        // A banner is requested only when ads are enabled and the user category is neither monthly
        // nor yearly subscription. Every other path hides the banner view.
        if (AdManager.isAdEnabled()) {
            MmkvStore.getInstance();
            String userType = MmkvStore.getUserCategory();
            boolean isProUser = false;
            if ("Sub_monthly".equals(userType) || "Sub_yearly".equals(userType)) {
                isProUser = true;
            }
            if (!isProUser) {
                // The SDK is initialised with the banner unit id, and the view is later configured
                // with the same id.
                String banner_ad_unit_id = AdConfig.getAdUnitId(1);
                AdManager.initMoPub(this, banner_ad_unit_id, null);
                mBannerAdView.setVisibility(View.VISIBLE);
                // Any exception during setup or loading hides the banner and logs an ad_failed
                // event carrying the exception message.
                try {
                    this.presenter.trackEvent("ad_requested");
                    // Each callback forwards a named analytics event through the presenter, which
                    // adds a source parameter to it.
                    if (this.adListener == null) {
                        this.adListener = new MoPubView.BannerAdListener() {
                            @Override
                            public final void onBannerClicked(MoPubView view) {
                                presenter.trackEvent("ad_clicked");
                            }

                            @Override
                            public final void onBannerCollapsed(MoPubView view) {
                                presenter.trackEvent("ad_collapsed");
                            }

                            @Override
                            public final void onBannerExpanded(MoPubView view) {
                                presenter.trackEvent("ad_expanded");
                            }

                            @Override
                            public final void onBannerFailed(MoPubView view, MoPubErrorCode errorCode) {
                                Timber.d("onBannerFailed, msg:" + errorCode.toString() + ", code:"
                                        + errorCode.getIntCode());
                                Bundle errorBundle = new Bundle();
                                errorBundle.putString("error_msg", errorCode.toString());
                                errorBundle.putInt("error_code", errorCode.getIntCode());
                                presenter.trackEventWithParams("ad_failed", errorBundle);
                                mBannerAdView.setVisibility(View.GONE);
                                if (TextUtils.equals("prod", "dev")) {
                                    ToastUtils.showToastText(GalleryActivity.this, "Failed to load ad, msg:"
                                            + errorCode.toString() + ", code:" + errorCode.getIntCode());
                                }
                            }

                            @Override
                            public final void onBannerLoaded(MoPubView view) {
                                presenter.trackEvent("ad_loaded");
                                if (TextUtils.equals("prod", "dev")) {
                                    ToastUtils.showToastText(GalleryActivity.this, "Show ad");
                                }
                            }
                        };
                    }
                    // Unit id, size and listener are all set before loadAd, so the listener is in
                    // place when the request starts.
                    mBannerAdView.setAdUnitId(banner_ad_unit_id);
                    mBannerAdView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
                    mBannerAdView.setBannerAdListener(this.adListener);
                    mBannerAdView.loadAd(MoPubView.MoPubAdSize.HEIGHT_50);

                } catch (Exception e) {
                    mBannerAdView.setVisibility(View.GONE);
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString("error_msg", e.getMessage());
                    presenter.trackEventWithParams("ad_failed", errorBundle);
                    Timber.e(e);
                    if (TextUtils.equals("prod", "dev")) {
                        ToastUtils.showToastText(this, "Failed to load ad, exception");
                    }
                }
            } else {
                mBannerAdView.setVisibility(View.GONE);
            }
        } else {
            mBannerAdView.setVisibility(View.GONE);
        }

        // Shows an up arrow drawn with a custom back icon; onSupportNavigateUp turns a tap on it
        // into a back press.
        this.setSupportActionBar(mToolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(AppCompatResources.getDrawable(this.getContext(),
                R.drawable.ic_icon_back));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.secondaryDarkColor));
        // The spacing decoration below is built for the same 3 columns, so changing one count
        // means changing both.
        layoutManager = new GridLayoutManager(this, 3);
        adapter = new PhotoAdapter(this);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new com.nguyenhoanglam.imagepicker.widget.GridSpacingItemDecoration(3, this.getResources()
                .getDimensionPixelSize(R.dimen.imagepicker_item_padding), false));
        // The listeners are plain fields on the adapter, and onDestroy nulls them again.
        this.adapter.itemClickListener = (photo -> {
            this.openPhoto(photo);
        });
        // A long press deletes the photo; the grid is reloaded once the result is shown.
        this.adapter.longClickListener = (photo -> {
            // Wraps the single photo in a list because deletePhotos takes a list.
            this.presenter.deletePhotos(Collections.singletonList(photo));
            return true;
        });
        AnalyticsLabels.trackScreen("GalleryActivity", -1);
    }

    @Override
    public void onDestroy() {
        if (mBannerAdView != null) {
            this.mBannerAdView.setBannerAdListener(null);
            mBannerAdView.destroy();
            mBannerAdView = null;
        }
        if (mRecyclerView != null) {
            this.mRecyclerView.setLayoutManager(null);
            this.mRecyclerView.setAdapter(null);
            this.mRecyclerView = null;
        }
        if (adapter != null) {
            adapter.itemClickListener = null;
            adapter.longClickListener = null;
            adapter = null;
        }
        this.layoutManager = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Attach must come before refresh, because refresh and its callbacks call methods on the
        // attached view.
        super.onResume();
        presenter.attachView(this);
        presenter.refresh();
    }

    @Override
    public void onStop() {
        presenter.detachView();
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }
}
