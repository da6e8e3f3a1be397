/*
 * Shows a cancelable dialog that offers the higher-resolution depth module and reports the user's
 * choice to the host context through Callback. onAttach stores the host as the callback and
 * onDetach clears it, so both button handlers check isActive and a null callback before calling
 * out. Each display and each button press is logged to AnalyticsHub. Only the negative handler
 * calls dismissWithTag; the positive handler leaves that to the callback.
 */
package com.selbelor.lucidpix.dyncamiccodeloading.depthmodule

import timber.log.Timber

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import com.selbelor.lucidpix.R
import com.selbelor.lucidpix.ui.base.BaseDialog
import com.selbelor.lucidpix.ui.dialog.LPDialog
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub

/**
 * 下載模型資源對話盒
 */
class FeatureDownloadDialog : BaseDialog() {
    private var callback: Callback? = null

    override fun onViewReady(view: View) {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time, so a host that cannot receive the result is caught before any
        // button is pressed.
        if (context !is Callback) {
            throw RuntimeException("Need implement FeatureDownloadDialog.Callback.")
        }
        callback = context as Callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        AnalyticsHub.logEvent("edge_depth_dialog_display")
        return object : LPDialog(baseActivity as Context) {
            override fun getLayoutRes() = R.layout.dialog2_share2gallery
        }.setTitle("Better 3D Available!")
            .setMessage(
                "Upgrade to higher-resolution 3D Photos and faster processing. If you are on Wifi, it takes less than a few seconds."
            )
            .setStandardType()
            .setCancelable()
            .setPositiveButton(R.string.exo_download_description, object : LPDialog.OnButtonClickListener {
                override fun onDialogButtonClicked(dialog: LPDialog) {
                    Timber.d("setPositive()")
                    AnalyticsHub.logEvent("edge_depth_dialog_click_posi")
                    // Clicks after the dialog is no longer active are ignored, though the
                    // analytics event above has already been logged.
                    if (!isActive) return
                    if (callback == null) {
                        return
                    }
                    callback!!.onPositive()
                }
            })
            .showNegativeButton()
            .setNegativeButton(R.string.fui_cancel, object : LPDialog.OnButtonClickListener {
                override fun onDialogButtonClicked(dialog: LPDialog) {
                    Timber.d("setNegative()")
                    AnalyticsHub.logEvent("edge_depth_dialog_click_nega")
                    if (!isActive) return
                    // Dismissal is requested before onNegative is called.
                    dismissWithTag("FeatureDownloadDialog")
                    if (callback == null) {
                        return
                    }
                    callback!!.onNegative()
                }
            })
            .hideDivider().setDialogType(LPDialog.STANDARD)
    }

    override fun onDetach() {
        // Cleared before super.onDetach, so the fragment keeps no reference to the host after
        // detaching.
        callback = null
        super.onDetach()
    }

    interface Callback {
        fun onPositive()

        fun onNegative()
    }

    companion object {
        @JvmStatic
        fun newInstance(): FeatureDownloadDialog {
            // The dialog takes no parameters, so its arguments are an empty Bundle.
            val args = Bundle()
            val fragment = FeatureDownloadDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
