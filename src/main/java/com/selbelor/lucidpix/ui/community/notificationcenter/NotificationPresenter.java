/*
 * Loads the notification list from the gallery repository and hands it to the attached view,
 * showing progress while the request runs and hiding it when the request ends.
 */
package com.selbelor.lucidpix.ui.community.notificationcenter;

import timber.log.Timber;

import com.selbelor.lucidpix.data.repository.gallery.GalleryRepository;
import com.selbelor.lucidpix.ui.base.BasePresenter;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public final class NotificationPresenter<V extends NotificationContract.View2>
      extends BasePresenter<V>
      implements NotificationContract.Presenter<V> {

   private GalleryRepository<Integer, String> dataRepository;

   public NotificationPresenter(
         CompositeDisposable disposables,
         SchedulerProvider helper,
         GalleryRepository<Integer, String> repo) {
      super(disposables, helper);
      this.dataRepository = repo;
   }

   public final void loadNotifications() {
      this.view.showProgress();
      // The request runs on the io scheduler and delivers on the ui one. Adding it to disposables
      // lets the presenter cancel it along with its other work.
      this.disposables.add(this.dataRepository
            .getUserGalleries()
            .subscribeOn(this.helper.io())
            .observeOn(this.helper.ui())
            .doFinally(() -> {
               // doFinally runs after either success or error, so the progress indicator is hidden
               // in both cases.
               showEmpty();
            })
            .subscribe((list) -> {
               onNotiResponse(list);
            }, (t) -> {
               onFollowError(t);
            }));
   }

   private void showEmpty() throws Exception {
      // Each callback returns early when isViewAttached2() is false, so results that arrive after
      // the view leaves are dropped.
      if (!isViewAttached2()) return;

      this.view.hideProgress();
   }

   private void onNotiResponse(List list) throws Exception {
      if (!isViewAttached2()) return;

      Timber.d("notiResponse [%s]", list);
      // A null list sends nothing to the view, which keeps what it already shows.
      if (list == null) return;

      this.view.showNotifications(list);
   }

   private static void onFollowError(Throwable t) throws Exception {
      // Errors are only logged and the view gets no error state, though doFinally still hides
      // progress.
      Timber.w(t, "call followApi error");
   }
}
