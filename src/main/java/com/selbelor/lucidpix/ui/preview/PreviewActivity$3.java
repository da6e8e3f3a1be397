package com.selbelor.lucidpix.ui.preview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import logging.core.Logger;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.ui.main.MainActivity;
import com.selbelor.lucidpix.ui.preview.view.GalleryItemDetailView;
import com.selbelor.lucidpix.utils.ActivityLauncher;

final class PreviewActivity$3 implements GalleryItemDetailView.Listener {
    final PreviewActivity previewActivity;

    PreviewActivity$3(final PreviewActivity previewActivity) {
        this.previewActivity = previewActivity;
    }

    @Override
    public final void onGalleryItemSelected() {
        this.previewActivity.handleSourceType(this.previewActivity.sourceType);
    }

    @Override
    public final void openInMainActivity(final String s) {
        MainActivity.start(this.previewActivity, s);
    }

    @Override
    public final void shareToFacebook(final String s) {
        // setPackage limits the VIEW intent to the Facebook app. If that app is absent,
        // startActivity throws ActivityNotFoundException.
        final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(s));
        intent.setPackage("com.facebook.katana");
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
        // context, not from an activity.
        intent.addFlags(268435456);
        try {
            LucidPixApplication.getInstance().startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
            // Facebook app missing: open the link with any viewer
            final Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(s));
            intent2.addFlags(268435456);
            ActivityLauncher.launch(intent2);
        }
        catch (Exception ex2) {
            // Any other launch failure is only logged. No fallback is tried.
            Logger.error(ex2);
        }
    }
}
