/*
 * Shows the community feed. It builds its presenter from a new composite disposable, the shared
 * repository and a post-click recorder, then attaches itself as both the view and a loading
 * listener. It unhooks both again in onDestroyView. Once the view is ready it sets up the spanned
 * grid, spacing and adapter, asks for the first page, and lets the scroll listener ask for more.
 * Taps and likes from the adapter go to the presenter; when the presenter answers an open request
 * with local file paths, the fragment starts the preview screen with the photo, source, item and
 * position.
 */
package com.selbelor.lucidpix.ui.community.nav.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.repository.referral.FirestorePostClickRecorder;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.ui.base.BaseFragment;
import com.selbelor.lucidpix.ui.preview.PreviewActivity;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

/**
 * The community feed tab: the posts, the challenge tile in front when challenges are on, more
 * posts paged in near the end of the list. A tap opens the post in the preview screen.
 */
public class GalleryFragment extends BaseFragment implements GalleryContract.View, LoadingListener,
    GalleryFeedAdapter.Listener {

  /**
   * The extras the preview screen reads.
   */
  static final String EXTRA_PHOTO = "extra_photo";
  static final String EXTRA_SOURCE = "extra_source";
  static final String EXTRA_GALLERY_ITEM = "extra_gallery_item";
  static final String EXTRA_GALLERY_POSITION = "extra_gallery_position";
  /**
   * AnalyticsLabels source "gallery".
   */
  private static final int SOURCE_GALLERY = 9;

  /**
   * Created anew in each onCreateView and released in onDestroyView, so it lives only as long as
   * the fragment's view.
   */
  GalleryPresenter<GalleryContract.View> presenter;
  private GalleryFeedAdapter adapter;
  private View loadingView;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_community_home, container, false);
    presenter = new GalleryPresenter<>(new CompositeDisposable(), SchedulerProvider.getInstance(),
        RepositoryFactory.getInstance(getContext()).getRepository(), new FirestorePostClickRecorder());
    presenter.attachView(this);
    // Makes the loading indicator follow the presenter's page loads through dataStartedLoading and
    // dataFinishedLoading.
    presenter.addLoadingListener(this);
    return view;
  }

  @Override
  protected void onViewReady(View view) {
    loadingView = view.findViewById(R.id.community_loading);
    RecyclerView list = view.findViewById(R.id.community_gallery_list);
    // Two columns, with every third post from the first spanning the full width.
    list.setLayoutManager(new SpannedGridLayoutManager(getContext()));
    list.addItemDecoration(new SpacingItemDecoration(
        getResources().getDimensionPixelSize(R.dimen.community_gallery_spacing)));
    adapter = new GalleryFeedAdapter(this);
    list.setAdapter(adapter);
    // The listener receives the presenter, which is a GalleryLoader through its contract;
    // onLoadMore hands off to loadMore.
    list.addOnScrollListener(new EndlessScrollListener(presenter) {
      @Override
      public void onLoadMore() {
        presenter.loadMore();
      }
    });
    // The first page is requested only after the adapter exists, so setItems has somewhere to put
    // it.
    presenter.loadGallery();
  }

  @Override
  public void onDestroyView() {
    // Unregistered before detaching, so no loading callback reaches views that are going away.
    presenter.removeLoadingListener(this);
    presenter.detachView();
    super.onDestroyView();
  }

  @Override
  public void setItems(List items) {
    // Items delivered before onViewReady has built the adapter are dropped.
    if (adapter != null) {
      adapter.setItems(items);
    }
  }

  @Override
  public void showLoading() {
    // Relies on onViewReady having found loadingView first.
    loadingView.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideLoading() {
    loadingView.setVisibility(View.GONE);
  }

  @Override
  public void dataStartedLoading() {
    showLoading();
  }

  @Override
  public void dataFinishedLoading() {
    hideLoading();
  }

  @Override
  public void openViewer(String imagePath, String depthPath, IGalleryItem item, int position) {
    // If the fragment is no longer active when the paths arrive, nothing is opened.
    if (!isActive()) {
      return;
    }
    Intent intent = new Intent(getContext(), PreviewActivity.class)
        .putExtra(EXTRA_PHOTO, new BasicPhoto(imagePath, depthPath, System.currentTimeMillis()))
        .putExtra(EXTRA_SOURCE, SOURCE_GALLERY)
        .putExtra(EXTRA_GALLERY_ITEM, item)
        .putExtra(EXTRA_GALLERY_POSITION, position);
    startActivity(intent);
  }

  @Override
  public void onItemClicked(IGalleryItem<?> item, int position) {
    presenter.openItem(item, position);
  }

  @Override
  public void onLikeClicked(IGalleryItem<?> item, boolean like) {
    presenter.likeItem(item, like);
  }
}
