package com.selbelor.lucidpix.data.repository;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.ui.preview.WatermarkComposer;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;

import java.io.File;
import java.io.IOException;

import io.reactivex.Observable;

/**
 * The files behind a post of a 3D photo: the copies that are posted (the colour image with the
 * watermark drawn in when one is asked for), their saving into the app's gallery, and the post.
 */
public class DataRepository {

    private final Context context;
    private final PostRepository postRepository;

    public DataRepository() {
        this(LucidPixApplication.getAppContext(), new PostRepository());
    }

    public DataRepository(Context context, PostRepository postRepository) {
        this.context = context;
        this.postRepository = postRepository;
    }

    /**
     * Copies the pair into the temp folder as "name.jpg" and "name_depth.jpg"; with a watermark
     * drawable the colour copy carries it. Emits the copies' paths.
     */
    public Observable<Pair<String, String>> processImages(String rgbPath, String depthPath,
                                                          @Nullable Integer watermarkRes) {
        return Observable.fromCallable(() -> {
            File rgbOut = AppStorage.getInstance().newTempImageFile();
            File depthOut = FileUtils.getDepthFileBesideOriginal(rgbOut);
            Bitmap rgb = BitmapFactory.decodeFile(rgbPath);
            if (rgb == null) {
                throw new IOException("no image at " + rgbPath);
            }
            if (watermarkRes != null) {
                rgb = new WatermarkComposer(rgb, drawableBitmap(watermarkRes)).compose();
            }
            BitmapUtils.saveBitmap(rgb, rgbOut);
            if (!rgbOut.exists() || !FileUtils.copyFile(new File(depthPath), depthOut)) {
                throw new IOException("could not write the post images of " + rgbPath);
            }
            return new Pair<>(rgbOut.getAbsolutePath(), depthOut.getAbsolutePath());
        });
    }

    /**
     * Copies the pair into the app's gallery as a 3D photo ("name.jpg" with "name_depth.jpg"
     * beside it). Emits the gallery's colour file.
     */
    public Observable<File> saveToGallery(String rgbPath, String depthPath) {
        return Observable.fromCallable(() -> {
            File rgbOut = AppStorage.getInstance().newImageFile();
            File depthOut = FileUtils.getDepthFileBesideOriginal(rgbOut);
            if (!FileUtils.copyFile(new File(rgbPath), rgbOut) || !FileUtils.copyFile(new File(depthPath), depthOut)) {
                throw new IOException("could not save " + rgbPath + " to the gallery");
            }
            return rgbOut;
        });
    }

    public Observable<Boolean> submitPost(String rgbPath, String depthPath, String caption, boolean isPublic) {
        return postRepository.post(rgbPath, depthPath, caption, isPublic);
    }

    private Bitmap drawableBitmap(int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
