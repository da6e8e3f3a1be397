/*
 * Loads the community gallery feed into the view, optionally putting a locally built challenge
 * item first when remote config turns challenges on, and appends further pages on request. It
 * implements GalleryLoader, so a scroll listener can read isLoadingMore and add LoadingListeners
 * that hear when a page load starts and ends. Opening an item resolves its image and depth map
 * into two local file paths, by downloading http URLs with Glide or by writing drawable resources
 * to temp files, then hands both to view.openViewer. All subscriptions go into the shared
 * disposables, and results that touch the view are delivered on the ui scheduler.
 */
package com.selbelor.lucidpix.ui.community.nav.home;

import timber.log.Timber;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.repository.challenge.ChallengeRepository;
import com.selbelor.lucidpix.data.repository.challenge.ChallengeRepositoryImpl;
import com.selbelor.lucidpix.model.gallery.DrawableGalleryItem;
import com.selbelor.lucidpix.data.repository.challenge.local.LocalChallengeRepository;
import com.selbelor.lucidpix.data.repository.gallery.GalleryLoader;
import com.selbelor.lucidpix.data.repository.gallery.GalleryRepository;
import com.selbelor.lucidpix.data.repository.referral.ReferrerRepository;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.ui.base.BasePresenter;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.NetworkUtils;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;
import com.selbelor.util.FormatUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GalleryPresenter<V extends GalleryContract.View>
    extends BasePresenter<V> implements GalleryLoader, GalleryContract.Presenter<V> {

  /**
   * Supplies the first feed, later pages and like updates, keyed by Integer with String values as
   * its type arguments declare.
   */
  private final GalleryRepository<Integer, String> galleryRepository;
  private final ChallengeRepository<Integer> challengeRepository;
  private final ReferrerRepository likeRepository;

  /**
   * Set true by loadMore as soon as it is called and cleared only in onLoadFinished, so
   * isLoadingMore reports a page load from the request until its stream ends.
   */
  private AtomicBoolean isLoadingMore = new AtomicBoolean(false);
  /**
   * Stays null until the first addLoadingListener call creates it.
   */
  private List<LoadingListener> loadingListeners;


  public GalleryPresenter(CompositeDisposable disposables, SchedulerProvider schedulerProvider,
      GalleryRepository<Integer, String> galleryRepository,
      ReferrerRepository likeRepository) {
    super(disposables, schedulerProvider);
    this.galleryRepository = galleryRepository;
    // Unlike the injected repositories, the challenge source is always built here over
    // LocalChallengeRepository.
    challengeRepository = new ChallengeRepositoryImpl<>(new LocalChallengeRepository());
    this.likeRepository = likeRepository;
  }

  @Override
  public final void loadGallery() {
    Timber.d("loadGallery");
    Timber.d("chall is On [%b]", RemoteConfigManager.getInstance().isChallengeEnabled());
    // With challenges on, zip pairs each challenge item with a feed list and emits only as many
    // times as the shorter source. For example, one challenge item and a feed list of 20 give the
    // view 21 items, with the challenge at index 0. With challenges off, the raw cast lets the
    // feed stream fit the Observable<List> type.
    Observable<List> oLoadGallery = RemoteConfigManager.getInstance().isChallengeEnabled() ?
        Observable.zip(challengeRepository.getItem().map(item -> toDrawableItem(item)),
            galleryRepository.getFeedItems(),
            (item, list) -> prependItem(item, list)) :
        (Observable) galleryRepository.getFeedItems();
    // Work runs on the io scheduler, and setItems or showError runs on the ui scheduler because
    // both touch the view.
    Disposable loadGallery = oLoadGallery
        .subscribeOn(helper.io())
        .observeOn(helper.ui())
        .subscribe(this::showGalleryItems,
            (error) -> onLoadGalleryError(error));

    disposables.add(loadGallery);
  }

  private void showGalleryItems(List list) throws Exception {
    GalleryContract.View view = this.view;
    view.setItems(list);
  }

  private static DrawableGalleryItem toDrawableItem(IGalleryItem item) throws Exception {
    return new DrawableGalleryItem(item.getId(), item.getSubtitle(), (Integer) item.getDepthMap(),
        (Integer) item.getImage(), item.getTag());
  }

  /**
   * Inserts into the list it is given and returns that same list, so the feed list must accept
   * add(0, ...).
   */
  private static List prependItem(DrawableGalleryItem item, List list) throws Exception {
    list.add(0, item);
    return list;
  }

  private void onLoadGalleryError(Throwable error) throws Exception {
    Timber.e(error, "loadGallery");
    GalleryContract.View view = this.view;
    view.showError(R.string.error_loading_gallery);
  }

  @Override
  public final void loadMore() {
    Timber.d("loadGallery more");
    // The flag is raised before the stream is built, so a second scroll event arriving before any
    // io work starts already sees a load in progress.
    isLoadingMore.set(true);

    // Emits a single 1 on the ui scheduler so that dataStartedLoading fires on the ui thread. Its
    // own subscribeOn takes precedence over the outer io one, and zipping it with the page makes
    // the start callback part of the same subscription.
    Observable<Integer> oShowLoading = Observable
        .just(1)
        .doOnNext(this::onLoadStarted)
        .subscribeOn(helper.ui());

    Observable<List<IGalleryItem<?>>> pagedItems = galleryRepository.getPagedItems();
    // keepList drops the 1 and passes only the page on. doFinally runs after success, error or
    // disposal, so listeners always hear the end and the flag is always cleared.
    Disposable loadMore = Observable.zip(oShowLoading, pagedItems, GalleryPresenter::keepList)
        .subscribeOn(helper.io())
        .observeOn(helper.ui())
        .doFinally(this::onLoadFinished)
        .subscribe(
            this::showItems,
            error -> onLoadMoreError(error)
        );

    disposables.add(loadMore);
  }

  private void onLoadStarted(Integer integer) throws Exception {
    for (LoadingListener listener : loadingListeners) {
      listener.dataStartedLoading();
    }
    Timber.d("cb.dataStartedLoading");
  }

  private static List keepList(Integer integer, List list) throws Exception {
    return list;
  }

  private void onLoadMoreError(Throwable error) throws Exception {
    Timber.e(error, "loadMore");
    GalleryContract.View view = this.view;
    view.showError(R.string.error_loading_gallery);
  }

  /**
   * Listeners are told the load finished before the flag drops, so a listener that checks
   * isLoadingMore during the callback still sees true.
   */
  private void onLoadFinished() throws Exception {
    for (LoadingListener listener : loadingListeners) {
      listener.dataFinishedLoading();
    }
    isLoadingMore.set(false);
    Timber.d("cb.dataFinishedLoading");
  }

  private void showItems(List list) throws Exception {
    GalleryContract.View view = this.view;
    view.setItems(list);
  }

  @Override
  public final <P> void openItem(IGalleryItem<P> item, int position) {
    RemoteConfigManager settings = RemoteConfigManager.getInstance();
    // A click is recorded only when the remote flag is on, a user is signed in and the item has a
    // non-empty id. The outcome is only logged, and both subscription and delivery use the io
    // scheduler.
    if (settings.remoteConfig.getBoolean("log_post_click_enabled")) {
      FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
      if (user != null && item != null && !TextUtils.isEmpty(item.getId())) {
        Single<Boolean> record = likeRepository.updateReferrer(user.getUid(), item.getId());
        SchedulerProvider.getInstance();
        Single<Boolean> recordOnIo = record.subscribeOn(io.reactivex.schedulers.Schedulers.io());
        SchedulerProvider.getInstance();
        disposables.add(recordOnIo
            .observeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe(GalleryPresenter::logPostClickResult, GalleryPresenter::logPostClickError));
      }
    }

    // The image acts as the copy and the depth map as the original. Their runtime type picks the
    // branch: two http URLs are downloaded, two Integer resource ids are rendered to files, and
    // any other values are cast to String and passed straight to the viewer.
    P copy = item.getImage();
    P original = item.getDepthMap();
    if (FormatUtils.isHttpUrl(copy) && FormatUtils.isHttpUrl(original)) {
      GalleryContract.View view = this.view;
      view.showLoading();
      // zip waits for both downloads. A failure in either one ends the stream in
      // onSelectItemError, and doFinally hides the loading indicator in every outcome.
      Disposable selectItem = Observable.zip(convertUrlToFileRx((String) copy),
          convertUrlToFileRx((String) original),
          GalleryPresenter::makePairCopy)
          .subscribeOn(helper.io())
          .observeOn(helper.ui())
          .doFinally(this::hideLoading)
          .subscribe(pair -> onItemSelected(item, position, pair),
              this::onSelectItemError);
      disposables.add(selectItem);
    } else if (copy instanceof Integer && original instanceof Integer) {
      // The depth file path is derived from the new temp image file, so each image file and its
      // depth file stay paired on disk.
      final File copyDrawableFile = AppStorage.getInstance().newTempImageFile();
      final File origDrawableFile = FileUtils.getFilesDepthFile(copyDrawableFile);

      GalleryContract.View view = this.view;
      view.showLoading();

      Disposable selectItem = Observable.zip(
          loadResourceAsFile((Integer) copy, copyDrawableFile),
          loadResourceAsFile((Integer) original, origDrawableFile),
          GalleryPresenter::makePair)
          .subscribeOn(helper.io())
          .observeOn(helper.ui())
          .doFinally(this::hideDrawableLoading)
          .subscribe(pair -> onPairSelected(item, position, pair),
              this::onDrawableError);
      disposables.add(selectItem);
    } else {
      GalleryContract.View view = this.view;
      view.openViewer((String) copy, (String) original, item, position);
    }
  }

  private static void logPostClickError(Throwable error) throws Exception {
    Timber.d(error, "recordPostClickRx error");
  }

  private static void logPostClickResult(Boolean aBoolean) throws Exception {
    Timber.d("recordPostClickRx: %b", aBoolean);
  }

  /**
   * Argument order follows the zip sources, so pair.first is the image path and pair.second is the
   * depth-map path, as onItemSelected expects.
   */
  private static Pair makePairCopy(String drawableFilePath, String first) throws Exception {
    return new Pair<>(drawableFilePath, first);
  }

  private void onItemSelected(IGalleryItem item,
      int position,
      Pair pair) throws Exception {
    GalleryContract.View view = this.view;
    view.openViewer((String) pair.first, (String) pair.second, item, position);
  }

  private void onSelectItemError(Throwable error) throws Exception {
    Timber.e(error, "selectItem: %s", NetworkUtils.getNetworkSummary());
    GalleryContract.View view = this.view;
    view.showError(R.string.error_loading_3d_image);
  }

  private void hideDrawableLoading() throws Exception {
    GalleryContract.View view = this.view;
    view.hideLoading();
  }

  private void hideLoading() throws Exception {
    GalleryContract.View view = this.view;
    view.hideLoading();
  }

  /**
   * The view's context is read when the stream is built, during openItem, not when it is
   * subscribed, so the view must be attached at call time. The stream emits the saved file's
   * absolute path.
   */
  private Observable<String> loadResourceAsFile(int resource, File file) {
    GalleryContract.View view = this.view;
    Context context = view.getContext();
    return BitmapUtils.loadBitmapRx(context, resource)
        .flatMap((Function<Bitmap, ObservableSource<? extends String>>) (bitmap) -> saveBitmapToFile(file, bitmap));
  }

  private static Pair makePair(String copyDrawableFile, String origDrawableFile)
      throws Exception {
    return new Pair(copyDrawableFile, origDrawableFile);
  }

  @Override
  public final boolean isLoadingMore() {
    return isLoadingMore.get();
  }

  private void onPairSelected(IGalleryItem item, int position, Pair pair) throws Exception {
    GalleryContract.View view = this.view;
    view.openViewer((String) pair.first, (String) pair.second, item, position);
  }

  private void onDrawableError(Throwable error) throws Exception {
    Timber.e(error, "selectItem Drawable");
    GalleryContract.View view = this.view;
    view.showError(R.string.error_loading_3d_image);
  }

  private static ObservableSource saveBitmapToFile(File file, Bitmap bitmap) throws Exception {
    BitmapUtils.saveBitmap(bitmap, file);
    return Observable.just(file.getAbsolutePath());
  }

  private Observable<String> convertUrlToFileRx(String url) {
    return Observable.create((ObservableOnSubscribe<String>) emitter -> convertUrlToFile(url, emitter));
  }

  /**
   * Blocks on the Glide FutureTarget, so it must run on a background scheduler, here io through
   * subscribeOn. ExecutionException, InterruptedException and IllegalArgumentException are logged
   * and end as a generic onError. Cancelling in finally releases the request once get has returned
   * or failed.
   */
  private void convertUrlToFile(String url, ObservableEmitter<String> emitter) throws Exception {
    File result = null;
    com.bumptech.glide.request.FutureTarget future = null;
    try {
      GalleryContract.View view = this.view;
      Context context = view.getContext();
      // Integer.MIN_VALUE keeps the original image size
      future = ((com.bumptech.glide.RequestBuilder) Glide.with(context)
          .downloadOnly()
          .load(url)
          .dontTransform())
          .submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
      result = (File) future.get();
    } catch (ExecutionException | InterruptedException | IllegalArgumentException e) {
      Timber.d(e, "convertUrlToFilePath failed");
    } finally {
      if (future != null) {
        future.cancel(true);
      }
    }
    if (result != null) {
      emitter.onNext(result.getAbsolutePath());
      emitter.onComplete();
      return;
    }
    emitter.onError(new Exception("convertUrlToFilePathRx"));
  }

  @Override
  public final <P> void likeItem(IGalleryItem<P> item, boolean likeStatus) {
    Timber.d("likeItem: %s, %b", item.getId(), likeStatus);
    // The result is observed on the io scheduler, so onLikeResult updates the item off the ui
    // thread.
    Disposable likeItem = galleryRepository.setLikeStatus(item, likeStatus)
        .subscribeOn(helper.io())
        .observeOn(helper.io())
        .subscribe(succes -> onLikeResult(item, likeStatus, succes),
            GalleryPresenter::logLikeError);
    disposables.add(likeItem);
  }

  private static void logLikeError(Throwable error) throws Exception {
    Timber.e(error, "likeItem");
  }

  private static void onLikeResult(IGalleryItem item, boolean likeStatus, Boolean success)
      throws Exception {
    Timber.d("likeItem: %s, liked: %b, success: %b", item.getId(), likeStatus, success);
    // The item's liked state changes only when the repository reports success. A false result or
    // an error leaves it as it was.
    if (success) {
      item.setLiked(likeStatus);
    }
  }

  @Override
  public final void addLoadingListener(LoadingListener listener) {
    // Created with capacity 1 on first use. add does not check for duplicates, so the same
    // listener added twice is called twice.
    if (loadingListeners == null) {
      loadingListeners = new ArrayList<>(1);
    }
    loadingListeners.add(listener);
  }

  @Override
  public final void removeLoadingListener(LoadingListener listener) {
    // remove deletes only the first matching entry, so a listener added twice needs two calls to
    // be removed entirely.
    if (loadingListeners != null && loadingListeners.contains(listener)) {
      loadingListeners.remove(listener);
    }
  }
}
