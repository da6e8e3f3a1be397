/*
 * Produces a depth bitmap from an RGB bitmap by passing it to a DepthPredictorFeature, inside a
 * Firebase Performance trace named genDepthByMidas that records the input size. The trace starts
 * when genDepth is called, not on subscription, and TraceStopAction stops it through doFinally
 * when the stream ends or is disposed.
 */
package com.selbelor.lucidpix.data.repository.depth

import android.graphics.Bitmap
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.selbelor.lucidpix.data.repository.depth.DepthRepository
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.DepthPredictorFeature
import io.reactivex.Observable
import io.reactivex.functions.Action

class DepthRepositoryImpl(private val predictModule: DepthPredictorFeature) : DepthRepository {
    private val version = 1
    override fun genDepth(bitmap: Bitmap?): Observable<Bitmap> {
        bitmap.let {
            // A null bitmap yields an error observable rather than a thrown exception, and no
            // trace is created for it.
            if(it == null)
                return Observable.error(IllegalArgumentException("bitmap is null"))
        }
        val trace = FirebasePerformance.getInstance().newTrace("genDepthByMidas")
        trace.putAttribute("rgb_size", "${bitmap?.width}x${bitmap?.height}")

        trace.start()
        return predictModule.genDepthRx(bitmap!!)
                             .doFinally(TraceStopAction(trace))

    }

    private class TraceStopAction(private val trace: Trace): Action {
        override fun run() {
            trace.stop()
        }
    }

}
