/*
 * Lazily created singleton that builds File locations for images, videos, GIFs, depth maps,
 * downloads, wallpapers and temporary files. Most getters try external storage first and fall back
 * to a folder under the app's internal files directory, creating missing directories on the way.
 * The public context field must be assigned before any method that uses it. The new*File methods
 * build timestamp names and loop until the name is not already on disk.
 */
package com.selbelor.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import timber.log.Timber;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppStorage {
    public Context context;
    /**
     * Volatile so that double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile AppStorage instance;

    private AppStorage() {
    }

    public static AppStorage getInstance() {
        if (instance == null) {
            synchronized (AppStorage.class) {
                if (instance == null) {
                    instance = new AppStorage();
                }
            }
        }
        return instance;
    }

    /**
     * The mkdirs result is not checked, so the returned File may point at a directory that could
     * not be created.
     */
    private static File createAppDir(Context context, String folderName) {
        File file = new File(context.getFilesDir(), folderName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Returns a folder under the external storage root. It returns null when storage is not
     * mounted or the folder cannot be made writable, and callers then fall back to internal
     * storage.
     */
    public static File getExternalDir(String folderName) {
        File file = null;
        if (isExternalStorageMounted()) {
            String path = Environment.getExternalStorageDirectory() + "/" + folderName + "/";
            file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (!(file.exists() && file.isDirectory() && file.canWrite())) {
                file = null;
            }
        }
        return file;
    }

    @NonNull
    private static String timestampFileName() {
        // Names carry date, time and milliseconds, so two calls collide only within the same
        // millisecond; the extension is always .jpg.
        final String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        final String extension = ".jpg";
        return timestamp + extension;
    }

    @NonNull
    private File getAppDepthDir() {
        return createAppDir(context, "LucidPix_Depth");
    }

    /**
     * Uses the app-specific external Pictures directory, returning null under the same conditions
     * as getExternalDir.
     */
    private File getExternalDepthDir() {
        File file = null;
        if (FileUtils.isExternalStorageMounted()) {
            file = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            file = new File(file, "LucidPix_Depth");
            if (!file.exists()) {
                file.mkdirs();
            }
            if (!(file.exists() && file.isDirectory() && file.canWrite())) {
                file = null;
            }
        }
        return file;
    }

    /**
     * false if SD card is read-only
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private File getAppOutputDir() {
        return createAppDir(context, "LucidPix_Output");
    }

    @NonNull
    public final File getImagesDir() {
        File file = getExternalDir("LucidPix_Images");
        if (file != null) {
            return file;
        }
        return createAppDir(context, "LucidPix_Images");
    }

    //判断文件名(filePath)，从图片库中的文件
    public final boolean isImageInAppDir(@Nullable String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        String folderName = file.getParentFile().getAbsolutePath();
        Timber.d("isImageFileExistInAppDir().folderName[%s]", folderName);
        String imageSavedDirectory = getImagesDir().getAbsolutePath();
        Timber.d("isImageFileExistInAppDir().imageSavedDirectory[%s]", imageSavedDirectory);
        boolean isExists = StringUtils.isEqualNonEmpty(imageSavedDirectory, folderName);
        Timber.d("isImageFileExistInAppDir().isExists[%b]", isExists);
        return isExists;
    }

    @NonNull
    public final File newImageFile() {
        File file;

        // 生成一个show的文件名，进行循环，如果该文件已经存在直接生成一个新文件名。并且这个文件是不存在的。才能走到下边
        do {
            // The name depends only on the clock, so on a collision the loop repeats until the
            // millisecond changes.
            file = new File(getImagesDir(), timestampFileName());
        } while (file.exists());
        return file;
    }

    @NonNull
    public final File newTempImageFile() {
        File file;
        do {
            file = new File(getTempDir(), timestampFileName());//根据 时间戳方式生成 图片名，确保文件名称不会重复文件
        } while (file.exists());
        return file;
    }

    @NonNull//创建一个存放临时图片的目录
    public final File getTempDir() {
        return createAppDir(context, "LucidPix_Temp");
    }

    @NonNull//获取外部保存，或者内部保存的深度保存内部保存
    public final File getDepthDir() {
        File file = getExternalDepthDir();
        if (file != null) {
            return file;
        }
        return getAppDepthDir();
    }

    @NonNull//优先使用外部存储的下载目录，不可用时使用内部目录
    public final File getDownloadDir() {
        File file = null;
        if (FileUtils.isExternalStorageMounted()) {
            file = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            file = new File(file, "LucidPix_Download");
            if (!file.exists()) {
                file.mkdirs();
            }
            if (!(file.exists() && file.isDirectory() && file.canWrite())) {
                file = null;
            }
        }
        if (file != null) {
            return file;
        }
        return createAppDir(context, "LucidPix_Download");
    }


    //假如没有创建，需要进行创建一个文件系统：视频
    @Nullable
    public final File newVideoFile() {
        File file;
        do {
            // The directory is resolved again on every pass, falling back to internal storage when
            // external is unavailable.
            File dir = getExternalDir("LucidPix_Videos");
            if (dir == null) {
                dir = createAppDir(context, "LucidPix_Videos");// 创建对应目录
            }
            // Same pattern as timestampFileName but with an .mp4 extension.
            final String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
            file = new File(dir, timestamp + ".mp4");
        } while (file.exists());
        return file;
    }

    @Nullable
    public final File newGifFile() {
        File file;
        do {
            File dir = getExternalDir("LucidPix_Gifs");
            if (dir == null) {
                dir = createAppDir(context, "LucidPix_Gifs");
            }
            final String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
            file = new File(dir, timestamp + ".gif");
        } while (file.exists());
        return file;
    }

    @NonNull
    public final File newWallpaperFile() {
        File file;
        do {
            // Wallpaper files always go to internal storage, never external.
            file = new File(createAppDir(context, "LucidPix_Wallpaper"), timestampFileName());
        } while (file.exists());
        return file;
    }

    /**
     * Prefers the external root folder and falls back to the internal output folder.
     */
    public final File getOutputDir() {
        File file = getExternalDir("LucidPix_Output");
        if (file != null) {
            return file;
        }
        return getAppOutputDir();
    }
}
