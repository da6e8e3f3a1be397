/*
 * Single-method text sink that PredictorHost hands to loaded predictors.
 */
package com.selbelor.lucidpix.dyncamiccodeloading.depthmodule

interface Logger {
    fun log(message: String)
}
