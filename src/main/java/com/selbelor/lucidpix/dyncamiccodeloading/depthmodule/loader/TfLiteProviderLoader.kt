/*
 * Resolves the depth predictor from the dynamic depth module by class name and keeps it in
 * predictor for DepthModuleBinder to inject. loadFeature reflects on the provider class and reads
 * its Kotlin object instance. It then calls get with a host that returns the application Context
 * and LogcatLogger.
 */
package com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.loader

import timber.log.Timber

import android.content.Context
import com.selbelor.lucidpix.LucidPixApplication
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.DepthPredictorFeature
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.LogcatLogger

object TfLiteProviderLoader {
    private const val TFLITE_PROVIDER_CLASS = "com.selbelor.depthmodeltflite.DepthPredictorFeatureImpl\$Provider"

    var predictor: DepthPredictorFeature? = null

    init {
        Timber.d( "initModuleFeature TFLiteFeatureProvider begin")
    }



    fun loadFeature(){

        val host =object : DepthPredictorFeature.PredictorHost {
            override fun onReady(): Context {
                return LucidPixApplication.getContext()
            }

            override fun getLogger(): com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.Logger {
                return LogcatLogger
            }
        }
        // Evaluates to the name of the method holding this anonymous object, which here is
        // loadFeature(), and labels the warnings.
        val tag = "${object : Any(){}.javaClass.enclosingMethod!!.name}()"

        // The three caught exception types are logged as warnings and do not set predictor, so a
        // missing module class leaves it null for the caller to detect.
        try {
            val providerCls = Class.forName(TFLITE_PROVIDER_CLASS)
            var providerObj = providerCls.kotlin.objectInstance
            predictor = (providerObj as DepthPredictorFeature.Provider).get(host)
            Timber.d(
                "Loaded %s feature through reflection",
                TFLITE_PROVIDER_CLASS
            )
        } catch (ex1: ClassNotFoundException) {
            Timber.w(ex1, "err from $tag")
        } catch (e: IllegalAccessException) {
            Timber.w(e, "err from $tag")
        } catch (e: InstantiationException) {
            Timber.w(e, "err from $tag")
        }
    }
}
