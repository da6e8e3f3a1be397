/*
 * Presenter contract for an on-demand module: install and readiness checks, download requests,
 * loading with optional view refresh, and the module name.
 */
package com.selbelor.lucidpix.dyncamiccodeloading

import com.selbelor.lucidpix.ui.base.MvpPresenter

interface SplitPresenter<V : DynamicLoadingView> : MvpPresenter<V> {

    fun isReady(): Boolean

    fun isInstalled(): Boolean

    fun requestDownload()

    fun loadModule(updateView: Boolean)

    fun getModuleName(): String

    fun getView(): V?

    fun isViewAttached(): Boolean
}
