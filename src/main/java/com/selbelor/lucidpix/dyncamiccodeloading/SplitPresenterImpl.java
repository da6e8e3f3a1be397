/*
 * Drives the install and readiness of one on-demand feature module through Play Core split
 * install, and reports on them to an attached view. bindDepthModule wires a presenter to a
 * DepthModuleBinder as its state listener. loadModule either reports an already installed module
 * at once or starts an install, whose session updates arrive in onStateUpdate while a view is
 * attached. Progress goes to the view as a percentage, an installed module goes to the listener as
 * onReady then onResult, and a failure goes to the view.
 */
package com.selbelor.lucidpix.dyncamiccodeloading;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.FeatureDownloadDialog;
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.loader.DepthModuleBinder;
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.loader.DepthModuleCallbacks;

import timber.log.Timber;

/**
 * SplitPresenter over Play Core's split install for one on-demand module. requestDownload offers the
 * download in FeatureDownloadDialog (its host answers it); loadModule installs a missing module,
 * showing the session's progress on the view, and once the module is installed tells the state
 * listener (the module's binder) ready, then the result. A failed install goes to the view.
 */
public class SplitPresenterImpl<V extends DynamicLoadingView> implements SplitPresenter<V>,
        SplitInstallStateUpdatedListener {

    /** The on-demand module that holds the depth model; DepthModuleBinder binds it by this name. */
    public static final String DEPTH_MODULE = "DepthModelTFLite";

    private final SplitInstallManager splitInstallManager;
    private final String moduleName;
    private DepthModuleCallbacks.DepthModuleStateListener stateListener;
    private V view;
    /**
     * Set when loadModule starts an install and cleared on install, failure or a failed start;
     * while it is set, isReady is false and requestDownload does nothing.
     */
    private boolean installing;
    /**
     * Kept from the last loadModule call: it gates progress updates and is passed on to onResult.
     */
    private boolean updateView;

    public SplitPresenterImpl(Context context, String moduleName) {
        this.splitInstallManager = SplitInstallManagerFactory.create(context);
        this.moduleName = moduleName;
    }

    /**
     * The depth module's presenter attached to the view, with its binder: the model is bound now when
     * installed, its download offered otherwise.
     */
    public static <V extends DynamicLoadingView> SplitPresenterImpl<V> bindDepthModule(V view) {
        SplitPresenterImpl<V> presenter = new SplitPresenterImpl<>(view.getContext(), DEPTH_MODULE);
        DepthModuleBinder<V> binder = new DepthModuleBinder<>(presenter);
        // The listener is set before attachView registers for session updates, so no update can
        // reach onInstalled before the binder is in place.
        presenter.setStateListener(binder);
        presenter.attachView(view);
        // Hands control to the binder straight away, as if a load had finished with updateView
        // true.
        binder.onResult(true);
        return presenter;
    }

    public void setStateListener(DepthModuleCallbacks.DepthModuleStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void attachView(V view) {
        this.view = view;
        // Session updates reach onStateUpdate only between this call and detachView.
        splitInstallManager.registerListener(this);
    }

    @Override
    public void detachView() {
        splitInstallManager.unregisterListener(this);
        view = null;
    }

    @Override
    public V getView() {
        return view;
    }

    @Override
    public boolean isViewAttached() {
        return view != null;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public boolean isInstalled() {
        // Asks Play Core for the installed module names on every call, so nothing is cached.
        return splitInstallManager.getInstalledModules().contains(moduleName);
    }

    @Override
    public boolean isReady() {
        return isInstalled() && !installing;
    }

    @Override
    public void requestDownload() {
        // Without an attached view there is no activity to host the dialog.
        if (!isViewAttached() || installing) return;
        // The view's context is cast, so a view whose context is not a FragmentActivity throws
        // ClassCastException here.
        FragmentManager fragmentManager = ((FragmentActivity) view.getContext()).getSupportFragmentManager();
        // A recreated screen has the dialog back already.
        if (fragmentManager.findFragmentByTag("FeatureDownloadDialog") != null) return;
        FeatureDownloadDialog.newInstance().show(fragmentManager, "FeatureDownloadDialog");
    }

    @Override
    public void loadModule(boolean updateView) {
        this.updateView = updateView;
        // An installed module skips the install request and reports at once, using the updateView
        // just stored.
        if (isInstalled()) {
            onInstalled();
            return;
        }
        installing = true;
        splitInstallManager.startInstall(SplitInstallRequest.newBuilder().addModule(moduleName).build())
                .addOnFailureListener(e -> {
                    Timber.e(e, "install %s could not start", moduleName);
                    installing = false;
                });
    }

    @Override
    public void onStateUpdate(SplitInstallSessionState state) {
        // Updates for sessions that don't include this module are ignored.
        if (!state.moduleNames().contains(moduleName) || !isViewAttached()) return;
        Timber.d("install %s: status %d", moduleName, state.status());
        switch (state.status()) {
            case SplitInstallSessionStatus.PENDING:
            case SplitInstallSessionStatus.DOWNLOADING:
                if (updateView && state.totalBytesToDownload() > 0) {
                    // The multiplication comes first, in long arithmetic, so the percentage isn't
                    // truncated to 0: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000
                    // = 25. A zero total is skipped, which avoids dividing by zero.
                    view.showProgress((int) (100 * state.bytesDownloaded() / state.totalBytesToDownload()));
                }
                break;
            case SplitInstallSessionStatus.INSTALLED:
                // Cleared before onInstalled, so isReady is already true when the listener's
                // onReady runs.
                installing = false;
                onInstalled();
                break;
            case SplitInstallSessionStatus.FAILED:
                installing = false;
                view.onInstallFailed(state, moduleName);
                break;
            default:
                break;
        }
    }

    private void onInstalled() {
        // With no listener set, an installed module shows up only through isReady.
        if (stateListener == null) return;
        stateListener.onReady();
        stateListener.onResult(updateView);
    }
}
