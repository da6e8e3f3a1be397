/*
 * Contract between the app and a loaded depth module: a Provider builds the predictor from a
 * PredictorHost, which supplies a Context and a Logger.
 */
package com.selbelor.lucidpix.dyncamiccodeloading.depthmodule

import android.content.Context
import android.graphics.Bitmap
import io.reactivex.Observable

interface DepthPredictorFeature {
    fun getName(): String

    fun genDepthRx(bitmap: Bitmap): Observable<Bitmap>
    interface PredictorHost {
        fun onReady(): Context
        fun getLogger(): Logger
    }
    interface Provider {
        fun get(host: PredictorHost): DepthPredictorFeature?
    }
}
