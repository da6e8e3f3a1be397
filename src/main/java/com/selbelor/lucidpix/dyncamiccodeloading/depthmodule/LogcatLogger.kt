package com.selbelor.lucidpix.dyncamiccodeloading.depthmodule

import timber.log.Timber

/**
 * One shared Logger that passes every message unchanged to b.a.a_2.a.
 */
object LogcatLogger : com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.Logger {
    override fun log(message: String) {
        Timber.d(message)
    }
}
