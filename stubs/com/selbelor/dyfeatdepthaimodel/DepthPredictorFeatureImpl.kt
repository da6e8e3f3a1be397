// Stand-in for the on-demand module "DyFeatDepthAiModel" (com.selbelor.dyfeatdepthaimodel), whose
// depth model can't be had. DyFeatProviderLoader finds DepthPredictorFeatureImpl$Provider by name. It
// gives the same depth map as the DepthModelTFLite stand-in (picture's size, grey from luminance and
// height in the frame).
package com.selbelor.dyfeatdepthaimodel

import android.graphics.Bitmap
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.DepthPredictorFeature
import io.reactivex.Observable

class DepthPredictorFeatureImpl(private val host: DepthPredictorFeature.PredictorHost) : DepthPredictorFeature {

    override fun getName(): String = "DyFeatDepthAiModel"

    override fun genDepthRx(bitmap: Bitmap): Observable<Bitmap> = Observable.fromCallable {
        host.getLogger().log("${getName()}: depth for ${bitmap.width}x${bitmap.height}")
        com.selbelor.depthmodeltflite.DepthPredictorFeatureImpl.depthOf(bitmap)
    }

    object Provider : DepthPredictorFeature.Provider {
        override fun get(host: DepthPredictorFeature.PredictorHost): DepthPredictorFeature? =
            DepthPredictorFeatureImpl(host)
    }
}
