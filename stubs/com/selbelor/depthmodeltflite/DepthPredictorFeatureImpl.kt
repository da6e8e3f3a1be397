// Stand-in for the on-demand module "DepthModelTFLite" (com.selbelor.depthmodeltflite), whose TFLite
// depth model can't be had. TfLiteProviderLoader finds DepthPredictorFeatureImpl$Provider by name.
// The depth map it gives has the picture's size; each pixel's grey level is the mean of the pixel's
// luminance and its height in the frame (bottom = 255), so brighter means nearer.
package com.selbelor.depthmodeltflite

import android.graphics.Bitmap
import android.graphics.Color
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.DepthPredictorFeature
import io.reactivex.Observable

class DepthPredictorFeatureImpl(private val host: DepthPredictorFeature.PredictorHost) : DepthPredictorFeature {

    override fun getName(): String = "DepthModelTFLite"

    override fun genDepthRx(bitmap: Bitmap): Observable<Bitmap> = Observable.fromCallable {
        host.getLogger().log("${getName()}: depth for ${bitmap.width}x${bitmap.height}")
        depthOf(bitmap)
    }

    object Provider : DepthPredictorFeature.Provider {
        override fun get(host: DepthPredictorFeature.PredictorHost): DepthPredictorFeature? =
            DepthPredictorFeatureImpl(host)
    }

    companion object {
        @JvmStatic
        fun depthOf(bitmap: Bitmap): Bitmap {
            val w = bitmap.width
            val h = bitmap.height
            val row = IntArray(w)
            val depth = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            for (y in 0 until h) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1)
                val height = if (h > 1) 255 * y / (h - 1) else 255
                for (x in 0 until w) {
                    val c = row[x]
                    val luminance = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000
                    val grey = (luminance + height) / 2
                    row[x] = Color.rgb(grey, grey, grey)
                }
                depth.setPixels(row, 0, w, 0, y, w, 1)
            }
            return depth
        }
    }
}
