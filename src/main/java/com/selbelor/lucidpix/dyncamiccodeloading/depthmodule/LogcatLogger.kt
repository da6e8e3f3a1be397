package com.selbelor.lucidpix.dyncamiccodeloading.depthmodule

import timber.log.Timber

/**
 * One shared Logger that passes every message unchanged to Timber.d.
 */
object LogcatLogger : com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.Logger {
    override fun log(message: String) {
        Timber.d(message)
    }
}
