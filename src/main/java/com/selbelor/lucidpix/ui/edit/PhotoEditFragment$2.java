/*
 * Observer on the premium view model's subscriptions that recomputes the premium flag and pushes
 * it into the frame picker. The emitted value is ignored. The null checks skip the update when
 * there is no view model or no frame picker, which is the case outside edit mode or after
 * onDestroyView.
 */
package com.selbelor.lucidpix.ui.edit;

import androidx.lifecycle.Observer;

import timber.log.Timber;

final class PhotoEditFragment$2 implements Observer {
    final PhotoEditFragment fragment;

    PhotoEditFragment$2(PhotoEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object o) {
        Timber.d("setupBilling subscriptions onChanged", new Object[0]);
        if (fragment.billingViewModel != null) {
            if (fragment.frameHolder != null) {
                if (fragment.frameHolder.mGroupPicker != null) {
                    // The boolean returned here becomes the picker's premium flag.
                    boolean premium = fragment.billingViewModel.handlePurchaseSuccess();
                    fragment.frameHolder.mGroupPicker.setPremiumUser(premium);
                }
            }
        }
    }
}
