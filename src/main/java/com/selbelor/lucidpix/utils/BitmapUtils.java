/*
 * Static helpers that decode, size, crop, merge, save and encode Android bitmaps. The Glide-based
 * loads (loadBitmap, getBitmapRx, loadBitmapRx, loadByteArrayBitmapRx) all go through
 * loadBitmapGlide, which blocks on a Glide FutureTarget and returns a copied bitmap or null. Each
 * Rx method wraps a blocking call in Observable.create, so the work runs only on subscription and
 * on the subscriber's thread. A null result becomes onError with a NullPointerException. Size
 * queries decode only image bounds, and non-local sources are first fetched into Glide's disk
 * cache. loadBitmapCvRx takes a separate path through MatBitmapUtils for String paths and Integer
 * resource ids.
 */
package com.selbelor.lucidpix.utils;

import timber.log.Timber;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;
import android.util.Size;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.request.FutureTarget;
import com.selbelor.meshgeneratorlib.bitmap.MatBitmapUtils;
import com.selbelor.util.FormatUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public final class BitmapUtils {

    /**
     * 计算图片解码的采样率
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {

        // Starts at 1 and doubles only while both halved source dimensions, divided by the current
        // factor, stay at or above the request. Example: 4000x3000 with a request of 1000x750
        // halves to 2000x1500. 1 becomes 2 (2000>=1000, 1500>=750), then 4 (1000>=1000, 750>=750),
        // then stops because 500<1000. The result is 4, which decodes to 1000x750. options must
        // already hold outWidth and outHeight from a bounds-only decode.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // A source already within the request in both dimensions keeps a factor of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static <T> Bitmap loadBitmapGlide(final Context context, final T resourceId, int reqWidth, int reqHeight) {
        // Blocks the calling thread until Glide finishes. Returns null on interruption, a failed
        // load, a null result or IllegalArgumentException; other runtime exceptions propagate to
        // the caller.
        FutureTarget futureTarget = null;
        try {

            // 0 表示按原尺寸加载
            if (reqWidth == 0) {
                // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, so each zero dimension
                // becomes a request for the source's own size. Non-zero values pass through
                // unchanged.
                reqWidth = Integer.MIN_VALUE;
            }

            if (reqHeight == 0) {
                reqHeight = Integer.MIN_VALUE;
            }

            // Quality 100 applies when Glide encodes bitmaps into its disk cache. dontTransform
            // means the requested size guides decoding but the result is not cropped or fitted to
            // it.
            futureTarget = com.bumptech.glide.Glide.with(context)
                    .asBitmap()
                    .set(com.bumptech.glide.load.resource.bitmap.BitmapEncoder.COMPRESSION_QUALITY, 100)
                    .load(resourceId)
                    .dontTransform()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                    .format(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888)
                    .submit(reqWidth, reqHeight);

            final Bitmap bitmap = (Bitmap) futureTarget.get();
            if (bitmap == null) {
                return null;
            }
            // The copy gives the caller a bitmap separate from the one Glide holds. The finally
            // block cancels the target only after this copy is taken.
            return bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
        } catch (ExecutionException | InterruptedException | IllegalArgumentException e) {
            Timber.d(e, "loadBitmapGlide failed");
        } finally {
            // Runs after success as well as failure, ending the request once the result has been
            // used.
            if (futureTarget != null) {
                futureTarget.cancel(true);
            }
        }
        return null;
    }

    public static Bitmap centerCropBitmap(final Bitmap source, final int width, final int height) {

        // Scales source uniformly until it covers width x height, centers it and clips the
        // overflow. When the sizes already match, the same instance is returned, so callers must
        // not recycle source while still using the result.
        final int sourceWith = source.getWidth();
        final int sourceHeight = source.getHeight();
        if (sourceWith == width && sourceHeight == height) {
            return source;
        }

        final Matrix matrix = new Matrix();

        float dx = 0.f, dy = 0.f;
        // Compares aspect ratios by cross-multiplying instead of dividing. A relatively wider
        // source scales to the target height and overflows horizontally; otherwise it scales to
        // the target width and overflows vertically.
        if (source.getWidth() * height > width * source.getHeight()) {
            final float scale = (float) height / (float) source.getHeight();
            dx = (width - source.getWidth() * scale) * 0.5f;
            matrix.setScale(scale, scale);
        } else {
            final float scale = (float) width / (float) source.getWidth();
            dy = (height - source.getHeight() * scale) * 0.5f;
            matrix.setScale(scale, scale);
        }

        // Adds 0.5 before the int cast below. Example: 400x200 into 100x100 takes the first branch
        // with scale 0.5, giving 200x100. Then dx = (100-200)*0.5 = -50, and -49.5 is truncated
        // toward zero to -49.
        dx = 0.5f + dx;
        dy = 0.5f + dy;

        matrix.postTranslate((int) dx, (int) dy);

        // The output keeps the source's config and alpha flag. FILTER_BITMAP_FLAG gives filtered
        // sampling while scaling.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, source.getConfig());
        bitmap.setHasAlpha(source.hasAlpha());
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(source, matrix, paint);
        // Detaches the output from the canvas before it is returned.
        canvas.setBitmap(null);
        return bitmap;
    }

    /**
     * 合并大图和小图
     * @param baseBitmap base
     * @param overlayBitmap overlay
     * @param x x pos
     * @param y y pos
     * @return output bitmap
     */
    public static Bitmap mergeBitmaps(final Bitmap baseBitmap, final Bitmap overlayBitmap, final int x, final int y) {

        // Returns a new bitmap with the base's size and config and the overlay drawn at (x, y).
        // Returns null for null input or for any overlay that would not fit entirely inside the
        // base.
        if (baseBitmap == null || overlayBitmap == null) {
            return null;
        }

        final int baseBitmapWidth = baseBitmap.getWidth();
        final int baseBitmapHeight = baseBitmap.getHeight();
        final int overlayBitmapWidth = overlayBitmap.getWidth();
        final int overlayBitmapHeight = overlayBitmap.getHeight();

        if (baseBitmapWidth < overlayBitmapWidth || baseBitmapHeight < overlayBitmapHeight) {
            Timber.d("mergeBitmaps invalid size: %dx%d < %dx%d", baseBitmapWidth, baseBitmapHeight,
                    overlayBitmapWidth, overlayBitmapHeight);
            return null;
        }

        // Example: a 100x100 base with a 30x30 overlay fails at x = 80, because 80 + 30 = 110 >
        // 100. At x = 70 the overlay ends exactly at the edge and passes.
        if (x < 0 || y < 0 || x + overlayBitmapWidth > baseBitmapWidth
                || y + overlayBitmapHeight > baseBitmapHeight) {
            Timber.d("mergeBitmaps invalid position: %d,%d, base: %dx%d, overlay: %dx%d",
                    x, y, baseBitmapWidth, baseBitmapHeight, overlayBitmapWidth, overlayBitmapHeight);
            return null;
        }

        final Bitmap mergedBitmap = Bitmap.createBitmap(baseBitmapWidth, baseBitmapHeight, baseBitmap.getConfig());
        final Canvas canvas = new Canvas(mergedBitmap);
        // The base is drawn first with an identity matrix and the overlay on top, so the overlay's
        // alpha blends over the base.
        canvas.drawBitmap(baseBitmap, new Matrix(), null);
        canvas.drawBitmap(overlayBitmap, x, y, null);

        return mergedBitmap;
    }

    /**
     * 根据View绘制Bitmap
     * @param view input view
     * @return output bitmap
     */
    public static Bitmap createBitmapFromView(View view) {
        // Uses the view's current laid-out size, so a view with zero width or height makes
        // createBitmap throw IllegalArgumentException. ARGB_8888 keeps the view's transparent
        // areas.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * @param res 资源
     * @param id 图片id
     * @return 图片大小
     */
    public static Size getResourceImageSize(final Resources res, final int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;                      // 不加载图片到内存；仅返回outWidth、outHeight
        BitmapFactory.decodeResource(res, id, options);
        // If decoding fails, the platform sets outWidth and outHeight to -1, so the result is
        // Size(-1, -1) rather than null.
        int width = options.outWidth;
        int height = options.outHeight;
        return new Size(width, height);
    }

    public static Size getFileImageSize(final String filePath) {
        // Same bounds-only decode for a file path; a missing or unreadable file also yields (-1,
        // -1).
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new Size(options.outWidth, options.outHeight);
    }

    private static <T> Size getImageSizeGlide(Context context, T resourceId) {
        // Local sources are measured straight from the file; anything else is fetched through
        // Glide first.
        if (FormatUtils.isLocalUrl(resourceId)) {
            return getFileImageSize((String) resourceId);
        }

        FutureTarget futureTarget = null;
        try {
            // downloadOnly with DiskCacheStrategy.DATA keeps the original encoded bytes in Glide's
            // disk cache and returns that cache file. Only the file's bounds are then decoded.
            futureTarget = com.bumptech.glide.Glide.with(context).downloadOnly()
                    .dontTransform()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                    .load(resourceId)
                    .submit();
            final File file = (File) futureTarget.get();
            if (file == null) {
                return null;
            }
            return getFileImageSize(file.getAbsolutePath());
        } catch (Exception e) {
            Timber.d(e, "getImageSizeGlide failed");
        } finally {
            if (futureTarget != null) {
                futureTarget.cancel(true);
            }
        }
        return null;
    }

    public static <T> Observable<Size> getImageSizeRx(Context context, T resourceId) {
        // Nothing runs until subscription, and Glide's blocking get runs on the subscribing
        // thread, so subscribe on a background scheduler.
        return Observable.create(
                (ObservableOnSubscribe<Size>) emitter -> emitImageSizeGlide(context, resourceId, emitter));
    }

    private static void emitImageSizeGlide(Context context, Object resourceId, ObservableEmitter emitter)
            throws Exception {
        final Size size = getImageSizeGlide(context, resourceId);
        if (size != null) {
            emitter.onNext(size);
            emitter.onComplete();
        } else {
            // RxJava 2 forbids null items, so a missing size is reported as a NullPointerException
            // through onError.
            emitter.onError(new NullPointerException("getImageSizeGlideRx failed"));
        }
    }

    public static <T> Bitmap loadBitmap(Context context, T resourceId) {
        // Integer.MIN_VALUE for both sides asks Glide for the original size; returns null on
        // failure.
        return loadBitmapGlide(context, resourceId, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public static <T> Bitmap loadBitmapFromResource(Context context, T resourceId, int reqWidth, int reqHeight) {
        Bitmap newBitmap = null;
        // Dispatches on the runtime type: String goes to loadResizedImage and Integer to
        // loadResizedResource. Any other type is logged and yields null.
        if (resourceId instanceof String) {
            newBitmap = MatBitmapUtils.loadResizedImage((String) resourceId, reqWidth, reqHeight);
        } else if (resourceId instanceof Integer) {
            newBitmap = MatBitmapUtils.loadResizedResource(context, (Integer) resourceId, reqWidth, reqHeight);
        } else {
            Timber.e(new UnsupportedOperationException("unsupported resource"));
        }
        return newBitmap;
    }

    /**
     * 默认加载原尺寸的图片
     * @param context context
     * @param resourceId 资源id
     * @param <T> resource类型
     * @return 异步通知
     */
    public static <T> Observable<Bitmap> loadBitmapRx(Context context, T resourceId) {
        // Both sides are Integer.MIN_VALUE, so the image loads at its original size.
        return getBitmapRx(context, resourceId, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * 需要加载指定尺寸的图片
     * @param context context
     * @param resourceId 资源id
     * @param width 请求宽
     * @param height 请求高
     * @param <T> resource类型
     * @return 异步通知
     */
    public static <T> Observable<Bitmap> getBitmapRx(Context context, T resourceId, int width, int height) {
        // Loads through loadBitmapGlide on subscription. A width or height of 0 also means
        // original size, because loadBitmapGlide maps 0 to Integer.MIN_VALUE.
        return Observable.create(
                (ObservableOnSubscribe<Bitmap>) emitter -> emitBitmapRx(context, resourceId, width, height, emitter));
    }

    private static void emitBitmapRx(Context context, Object resourceId, int width, int height,
                                     ObservableEmitter emitter) throws Exception {
        Bitmap bitmap = null;
        // Catches the runtime exceptions loadBitmapGlide lets through, so every failure is logged
        // and reported with the same NullPointerException.
        try {
            bitmap = BitmapUtils.loadBitmapGlide(context, resourceId, width, height);
        } catch (Exception e) {
            Timber.e(e);
        }
        if (bitmap != null) {
            emitter.onNext(bitmap);
            emitter.onComplete();
        } else {
            emitter.onError(new NullPointerException("getBitmapRx failed"));
        }
    }

    /**
     * 按指定尺寸从本地路径或资源id加载图片
     * @param context context
     * @param resourceId 资源id
     * @param <T> resource类型
     * @return 异步通知
     */
    public static <T> Observable<Bitmap> loadBitmapCvRx(Context context, T resourceId, int width, int height) {
        return Observable.create(
                (ObservableOnSubscribe<Bitmap>) emitter -> emitCvBitmap(context, resourceId, width, height, emitter));
    }


    private static void emitCvBitmap(Context context, Object resourceId, int reqWidth, int reqHeight,
                                     ObservableEmitter emitter) throws Exception {
        Bitmap bitmap = null;
        // Catching Throwable also covers Errors such as OutOfMemoryError, which then surface as
        // onError.
        try {
            bitmap = BitmapUtils.loadBitmapFromResource(context, resourceId, reqWidth, reqHeight);
        } catch (Throwable e) {
            Timber.e(e);
        }
        if (bitmap != null) {
            emitter.onNext(bitmap);
            emitter.onComplete();
        } else {
            emitter.onError(new NullPointerException("loadBitmapCvRx failed"));
        }
    }

    public static void saveBitmap(Bitmap bitmap, File file) {
        // JPEG has no alpha channel, so transparent pixels are not kept; quality is fixed at 100.
        saveBitmapToFile(bitmap, file, Bitmap.CompressFormat.JPEG);
    }

    private static void saveBitmapToFile(Bitmap bitmap, File file, Bitmap.CompressFormat format) {

        // Errors are logged and never thrown, so callers get no failure signal. A null bitmap
        // returns before any file is touched.
        if (bitmap == null) {
            Timber.d("saveBitmap: null");
            return;
        }

        FileOutputStream fos = null;
        try {

            final File dir = file.getParentFile();
            // Parent directories are created when absent. If mkdirs fails, FileOutputStream throws
            // below and the catch logs it.
            if (!dir.exists() && dir.mkdirs()) {
                Timber.d("Directory created: %s", dir);
            }

            fos = new FileOutputStream(file);
            if (!bitmap.compress(format, 100, fos)) {
                Timber.e("Could not compress bitmap image: %s", file);
            }
            fos.flush();
        } catch (Exception e) {
            Timber.e(e, "Could not save bitmap image");
        } finally {
            // Closing in finally releases the file on every path, including compress or flush
            // failures.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * 图片压缩
     * @param image 数据
     * @param quality 质量
     * @return base64
     */
    public static String encodeToBase64(Bitmap image, int quality) {
        // Quality outside 1..100 falls back to 100: 0 and 150 both become 100, while 60 is kept.
        if (quality <= 0 || quality > 100) {
            quality = 100;
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        final byte[] imageBytes = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks into the encoded text and pads with '='.
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * 将二进制转换为bitmap
     *
     * @param context applicaiton
     * @return rx result
     */
    public static Observable<Bitmap> loadByteArrayBitmapRx(final Context context, final byte[] jpegData,
                                                  final int reqWidth, final int reqHeight) {
        // Decoding happens only on subscription; 0 for either dimension means original size.
        return Observable.create(
                (ObservableOnSubscribe<Bitmap>) emitter -> emitByteArrayBitmap(jpegData, context, reqWidth, reqHeight, emitter));
    }

    private static void emitByteArrayBitmap(byte[] jpegData, Context context, int reqWidth, int reqHeight,
                                            ObservableEmitter emitter) throws Exception {

        // EXIF is read from the raw bytes and logged. Glide applies the EXIF orientation while it
        // decodes, so the bitmap comes back upright.
        final ExifInterface exif = ImageUtils.getExifOrientation(jpegData);
        // A null ExifInterface is logged as 0 degrees.
        final int exifOrientation = exif == null ? 0 : exif.getRotationDegrees();
        Timber.d("loadByteArrayBitmapRx exifOrientation = %d", exifOrientation);

        Bitmap bitmap = null;
        try {
            // The JPEG bytes themselves are the Glide model, so the same size rules and
            // null-on-failure behavior apply.
            bitmap = loadBitmapGlide(context, jpegData, reqWidth, reqHeight);
        } catch (Exception e) {
            Timber.e(e);
        }

        if (bitmap != null) {
            Timber.d("loadByteArrayBitmapRx Size(%d,%d)", bitmap.getWidth(), bitmap.getHeight());
            emitter.onNext(bitmap);
            emitter.onComplete();
        } else {
            emitter.onError(new NullPointerException("loadByteArrayBitmapRx failed"));
        }
    }
}
