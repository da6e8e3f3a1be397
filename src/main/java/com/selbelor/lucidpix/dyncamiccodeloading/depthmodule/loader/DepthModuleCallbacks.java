/*
 * Listener contract for module state: a ready signal and a success flag.
 */
package com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.loader;

public interface DepthModuleCallbacks {

    interface DepthModuleStateListener {
        void onReady();

        void onResult(boolean isSuccess);
    }
}
