/*
 * Shows the notification list. onCreateView builds a presenter over the app repository and
 * attaches this fragment to it, and onViewReady wires the list to a new adapter. Each time the tab
 * becomes visible the presenter is asked to load again and answers through showNotifications. That
 * replaces the adapter's list wholesale and shows the empty view only when the answer holds no
 * items. Clicks arrive through onNotiClicked and are only logged, and the presenter is detached
 * and the adapter released in onDestroyView.
 */
package com.selbelor.lucidpix.ui.community.notificationcenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.model.gallery.IMessageItem;
import com.selbelor.lucidpix.ui.base.BaseFragment;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import timber.log.Timber;

/**
 * The notification centre tab: the user's notifications, newest first, loaded each time the tab
 * is shown.
 */
public class NotificationFragment extends BaseFragment implements NotificationContract.View2,
      NotificationAdapter.NotiItemClickListener {

   NotificationPresenter<NotificationContract.View2> presenter;
   NotificationAdapter adapter;
   private View emptyView;

   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
         @Nullable Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_community_notifications, container, false);
      // A new presenter with its own disposables is built with each view, and onDestroyView
      // detaches it, so one presenter lives per view.
      presenter = new NotificationPresenter<>(new CompositeDisposable(), SchedulerProvider.getInstance(),
            RepositoryFactory.getInstance(getContext()).getRepository());
      presenter.attachView(this);
      return view;
   }

   @Override
   protected void onViewReady(View view) {
      emptyView = view.findViewById(R.id.community_noti_empty);
      RecyclerView list = view.findViewById(R.id.community_noti_list);
      list.setLayoutManager(new LinearLayoutManager(getContext()));
      adapter = new NotificationAdapter(this);
      list.setAdapter(adapter);
   }

   @Override
   protected void onVisible() {
      super.onVisible();
      presenter.loadNotifications();
   }

   @Override
   public void onDestroyView() {
      presenter.detachView();
      adapter.release();
      super.onDestroyView();
   }

   @Override
   public void showNotifications(List<IMessageItem> items) {
      // Relies on onViewReady having set adapter and emptyView; an empty list clears the rows and
      // shows the empty view.
      adapter.items.clear();
      adapter.items.addAll(items);
      adapter.notifyDataSetChanged();
      emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
   }

   @Override
   public void onNotiClicked(int position, String type) {
      Timber.d("notification %d clicked: %s", position, type);
   }
}
