/*
 * Builds share intents and starts the system chooser for text and files. File shares get a content
 * URI on API 24+, from MediaStore for video and from FileProvider otherwise, and read access is
 * granted to every package that can handle the intent. The shared text combines a caller title
 * with a stored caption, which is cleared after use. A broadcast PendingIntent to
 * ShareBroadcastReceiver carries a source tag and an optional upload id, and on API 22+ the
 * chooser reports the chosen target through it.
 */
package com.selbelor.lucidpix.utils;

import timber.log.Timber;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.config.ShareTextConfig;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.receiver.ShareBroadcastReceiver;
import com.selbelor.util.StringUtils;

import java.io.File;
import java.util.List;

public final class ShareUtils {

    public static Intent createShareIntent(String shareText) {
        // Plain-text ACTION_SEND with no chooser or target package set.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    public static Intent createChooserIntent(String title, Intent shareIntent, PendingIntent pendingIntent) {
        // On API 22+ (above 21) the chooser takes an IntentSender and broadcasts the chosen target
        // to the PendingIntent; older versions drop it. NEW_TASK allows starting the chooser from
        // a non-activity context.
        Intent chooserIntent = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
                ? Intent.createChooser(shareIntent, title, pendingIntent.getIntentSender())
                : Intent.createChooser(shareIntent, title);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooserIntent;
    }

    private static Uri getVideoUri(Context context, File f) {
        // Tries three sources in order, each only when the previous one gave null. First an
        // existing MediaStore row whose DATA column equals the absolute path, then a newly
        // inserted row for that path, then a FileProvider URI. May still return null.
        Cursor cursor = null;
        Uri uri = null;
        final String path = f.getAbsolutePath();
        try {
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{BaseColumns._ID}, MediaStore.Video.Media.DATA + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                // Rebuilds the content URI from the row id within the external video collection.
                uri = Uri.withAppendedPath(Uri.parse("content://media/external/video/media"), String.valueOf(id));
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, path);
            try {
                uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        if (uri == null) {
            try {
                // The authority is the package name plus ".fileProvider". It must match a provider
                // declared in the manifest, or getUriForFile throws.
                uri = FileProvider.getUriForFile(context, LucidPixApplication.getAppContext().getPackageName() + ".fileProvider", f);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        return uri;
    }

    private static Uri getShareUri(Context context, File file, String type, Intent shareIntent) {
        Uri uri;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = "video/*".equals(type) ? getVideoUri(context, file) : FileProvider.getUriForFile(context,
                    LucidPixApplication.getAppContext().getPackageName() + ".fileProvider", file);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static String getShareText() {
        return ShareTextConfig.getInstance().getSharePrefix() + ShareTextConfig.getInstance().getShareSuffix();
    }

    public static void shareWithChooser(Context context, final Intent shareIntent, final int titleId, final String shareFrom) {
        // Resolves the chooser title from a string resource id, which must exist.
        startChooser(context, shareIntent, context.getString(titleId), shareFrom);
    }

    private static void startChooser(Context context, final Intent shareIntent, final String title, final String shareFrom) {
        // Tags the broadcast with the share source, plus the upload id when the share intent
        // carries one, so the receiver gets both once a target is chosen.
        Intent intent = new Intent(context, ShareBroadcastReceiver.class);
        intent.putExtra("lucidpix_share_from", shareFrom);
        final String uploadImageId = shareIntent.getStringExtra("lucidpix_upload_image_id");
        if (!TextUtils.isEmpty(uploadImageId)) {
            intent.putExtra("lucidpix_upload_image_id", uploadImageId);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every such PendingIntent the same one,
        // since extras do not count toward identity. Each call replaces the previous call's
        // extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent chooserIntent = createChooserIntent(title, shareIntent, pendingIntent);
        // Launches only if some activity handles the share intent; otherwise it returns without
        // doing anything.
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            ActivityLauncher.launch(chooserIntent);
        }
    }

    public static void shareFile(Context context, final File file, final String share_from, final String pkg) {
        // Shares as video with the composed share text as the text prefix and no upload id;
        // share_from becomes the chooser title.
        shareFileWithOptions(context, file, "video/*", share_from, getShareText(), pkg, null);
    }

    public static void shareFileWithOptions(Context context, final File file,
                                            final String type, final String shareFrom,
                                            final String title, final String pkg,
                                            final String uploadImageId) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Must run before the chooser is built, since on API 24+ it also adds the read-grant flag
        // to shareIntent. Here shareFrom becomes the chooser title and title the text prefix.
        Uri uri = getShareUri(context, file, type, shareIntent);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // The stored caption is used once, because it is cleared after being read. Example: title
        // "Look" and caption "hi" give "Look hi"; an empty title leaves the caption as it is.
        String shareText = MmkvStore.getInstance().getSheetCaption();
        if (!TextUtils.isEmpty(shareText)) {
            MmkvStore.getInstance().setSheetCaption("");
        }
        if (!TextUtils.isEmpty(title)) {
            shareText = String.format("%s %s", title, shareText);
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType(type);
        if (!TextUtils.isEmpty(pkg)) {
            shareIntent.setPackage(pkg);
        }
        Intent intent = new Intent(context, ShareBroadcastReceiver.class);
        // The broadcast tag follows the MIME type, not shareFrom; any other type gets no tag.
        if ("video/*".equals(type)) {
            intent.putExtra("lucidpix_share_from", "lucidpix_share_from_video");
        } else if ("image/*".equals(type)){
            intent.putExtra("lucidpix_share_from", "lucidpix_share_from_image");
        }
        if (!TextUtils.isEmpty(uploadImageId)) {
            intent.putExtra("lucidpix_upload_image_id", uploadImageId);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent chooserIntent = createChooserIntent(shareFrom, shareIntent, pendingIntent);
        // Grants read and write access on the URI to each package able to handle the intent, so
        // whichever app is picked can open it.
        final List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (!TextUtils.isEmpty(packageName)) {
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Timber.d("grantUriPermission: %s", packageName);
            }
        }
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            Timber.d("shareFile type:%s, pkg:[%s]", type, pkg);
            if (StringUtils.isEqualNonEmpty("video/*", type)) {
                ActivityLauncher.startShareActivity(chooserIntent, "lucidpix_share_from_video", pkg);
            } else if (StringUtils.isEqualNonEmpty("image/*", type)) {
                ActivityLauncher.startShareActivity(chooserIntent, "lucidpix_share_from_image", pkg);
            }
        }
    }

    public static void openStorePage() {
        // Opens the app's store listing in a new task through ActivityLauncher.
        String url = "https://play.google.com/store/apps/details?id=com.example.photoapp";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityLauncher.launch(intent);
    }
}
