package com.selbelor.lucidpix.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.worker.api.WorkerApiUtils;

import logging.core.Logger;

/**
 * The share chooser's callback (ShareUtils, FrameLockExperienceView): the system sends it the app
 * the user picked in the chooser. The pick is logged with where the share came from, recorded on the
 * uploaded image's post when the share names one, and passed on
 * in-app as {@link #ACTION_CLICKED_CHOOSER_APP} for the screens listening through
 * LocalBroadcastManager.
 */
public class ShareBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_CLICKED_CHOOSER_APP = "lucidpix.intent.action.CLICKED_CHOOSER_APP";

    private static final String EXTRA_SHARE_FROM = "lucidpix_share_from";
    private static final String EXTRA_UPLOAD_IMAGE_ID = "lucidpix_upload_image_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        String chosenPackage = chosen != null ? chosen.getPackageName() : null;
        String shareFrom = intent.getStringExtra(EXTRA_SHARE_FROM);
        String uploadImageId = intent.getStringExtra(EXTRA_UPLOAD_IMAGE_ID);
        Logger.debug("share chooser picked [%s] from %s, image %s", chosenPackage, shareFrom, uploadImageId);

        Bundle bundle = new Bundle();
        bundle.putString("share_from", shareFrom);
        bundle.putString("share_to", chosenPackage);
        if (uploadImageId != null) {
            bundle.putString("image_id", uploadImageId);
            // The uploaded image's post records the app it went to and where the share came from.
            WorkerApiUtils.enqueueImageUpdate(uploadImageId, chosenPackage, shareFrom);
        }
        AnalyticsHub.logEventWithParams("share_chooser_app_clicked", bundle);

        Intent clicked = new Intent(ACTION_CLICKED_CHOOSER_APP);
        clicked.putExtra(Intent.EXTRA_CHOSEN_COMPONENT, chosen);
        clicked.putExtra(EXTRA_SHARE_FROM, shareFrom);
        LocalBroadcastManager.getInstance(context).sendBroadcast(clicked);
    }
}
