/*
 * Loads the depth predictor from the dynamically delivered module by reflection and caches it in
 * predictor. loadFeature finds the provider class by name, takes its Kotlin object instance, and
 * asks it for a predictor. It passes a host that supplies the application Context and
 * LogcatLogger.
 */
package com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.loader

import timber.log.Timber

import android.content.Context
import com.selbelor.lucidpix.LucidPixApplication
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.DepthPredictorFeature
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.LogcatLogger

object DyFeatProviderLoader {
    private const val PYTORCH_PROVIDER_CLASS = "com.selbelor.dyfeatdepthaimodel.DepthPredictorFeatureImpl\$Provider"

    var predictor: DepthPredictorFeature? = null

    init {
        Timber.d("initModuleFeature() begin")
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
        // Builds a label from the enclosing method's name, which gives loadFeature(), for the
        // warning messages below.
        val tag = "${object : Any(){}.javaClass.enclosingMethod!!.name}()"

        // ClassNotFoundException, IllegalAccessException and InstantiationException are only
        // logged and leave predictor unchanged, so a first failed load leaves it null.
        try {
            val providerCls = Class.forName(PYTORCH_PROVIDER_CLASS)
            var providerObj = providerCls.kotlin.objectInstance
            predictor = (providerObj as DepthPredictorFeature.Provider).get(host)
            Timber.d(
                "Loaded %s feature through reflection",
                PYTORCH_PROVIDER_CLASS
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
