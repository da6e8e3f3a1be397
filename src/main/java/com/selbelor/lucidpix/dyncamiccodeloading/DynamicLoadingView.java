/*
 * View contract for an on-demand module install: text messages, percentage progress, hiding the
 * loader and reporting a failed install.
 */
package com.selbelor.lucidpix.dyncamiccodeloading;

import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.selbelor.lucidpix.ui.base.BaseView;

public interface DynamicLoadingView extends BaseView {
    void showMessage(String message);

    void showProgress(int percent);

    void hideLoading();

    void onInstallFailed(SplitInstallSessionState installState, String moduleName);
}
