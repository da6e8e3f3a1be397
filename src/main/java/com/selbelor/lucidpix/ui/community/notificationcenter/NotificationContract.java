/*
 * Pairs the notification screen's view, which receives the message items to show, with a presenter
 * type bound to that view.
 */
package com.selbelor.lucidpix.ui.community.notificationcenter;

import com.selbelor.lucidpix.model.gallery.IMessageItem;
import com.selbelor.lucidpix.ui.base.BaseView;
import com.selbelor.lucidpix.ui.base.MvpPresenter;

import java.util.List;

public interface NotificationContract {

   interface View2 extends BaseView {
      void showNotifications(List<IMessageItem> items);
   }

   interface Presenter<V extends View2> extends MvpPresenter<V> {
   }
}
