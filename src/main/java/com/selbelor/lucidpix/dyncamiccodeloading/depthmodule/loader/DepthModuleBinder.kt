/*
 * Reacts to depth-module state events by lazily loading a predictor from the installed module and
 * registering it as the app's depth repository. onReady drops the cached predictor. When a view is
 * attached, onResult either loads and injects a predictor for the installed module's name or asks
 * the presenter to download the module. Once a predictor is held, the loading indicator is hidden
 * if updateView is true.
 */
package com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.loader

import timber.log.Timber

import com.selbelor.lucidpix.LucidPixApplication
import com.selbelor.lucidpix.R
import com.selbelor.lucidpix.data.repository.RepositoryFactory
import com.selbelor.lucidpix.data.repository.depth.DepthRepositoryImpl
import com.selbelor.lucidpix.dyncamiccodeloading.DynamicLoadingView
import com.selbelor.lucidpix.dyncamiccodeloading.SplitPresenter
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.DepthPredictorFeature

/**
 * 來自 DepthModuleCallbacks 的消息處理
 * @see DepthModuleCallbacks.DepthModuleStateListener
 */
class DepthModuleBinder<V : DynamicLoadingView>(private val splitPresenter: SplitPresenter<V>) :
    DepthModuleCallbacks.DepthModuleStateListener {
    /**
     * Set on the first successful injection and kept until onReady clears it; while it is set,
     * injectPredictor does nothing.
     */
    private var predictor: DepthPredictorFeature? = null

    private fun injectPredictor(feature: DepthPredictorFeature?) {
        Timber.d("inject DepthPredictorFeature")

        if (predictor != null) return
        // A null feature returns here without touching the repository factory, leaving predictor
        // null so the next onResult tries again.
        predictor = feature ?: return
        val repositoryFactory = RepositoryFactory.getInstance(LucidPixApplication.getContext())
        repositoryFactory!!.setDepthRepository(DepthRepositoryImpl(predictor!!))
        Timber.d("inject DepthPredictorFeature done")
    }

    override fun onReady() {
        Timber.d("flush()")
        predictor = null
    }

    override fun onResult(updateView: Boolean) {
        if (!splitPresenter.isViewAttached()) return
        if (predictor == null) {
            if (splitPresenter.isInstalled()) {
                val name = splitPresenter.getModuleName()
                Timber.d(LucidPixApplication.getContext().getString(R.string.already_installed, name))
                Timber.d("lazyBindingLocalDepthRepo($name)")
                // Only these two module names are recognised; any other installed name injects
                // nothing, so predictor stays null and the view is not updated.
                when {
                    name.equals("DepthModelTFLite") -> {
                        if (TfLiteProviderLoader.predictor == null) TfLiteProviderLoader.loadFeature()
                        injectPredictor(TfLiteProviderLoader.predictor)
                    }
                    name.equals("DyFeatDepthAiModel") -> {
                        if (DyFeatProviderLoader.predictor == null) DyFeatProviderLoader.loadFeature()
                        injectPredictor(DyFeatProviderLoader.predictor)
                    }
                }
                Timber.d("lazyBindingLocalDepthRepo($name) done")
            } else {
                splitPresenter.requestDownload()
            }
        }
        predictor?.let {
            Timber.d("moduleEcho [${it.getName()}]")
            if (updateView) {
                splitPresenter.getView()?.hideLoading()
            }
        }
    }
}
