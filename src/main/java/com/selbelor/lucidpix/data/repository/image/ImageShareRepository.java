/*
 * Sends images and their metadata to the image API through service objects created by
 * LucidApiClient, and returns each result as an RxJava Observable. Every request first gets an
 * access token from the AuthRepository and rejects an empty one. Upload and share calls also load
 * each image file from disk and encode it to base64, then zip those strings with the token before
 * building a request. A non-empty server string counts as success, and request failures are logged
 * and turned into false, or into an empty tag list for hashtags. Bad arguments come back as stream
 * errors.
 */
package com.selbelor.lucidpix.data.repository.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.network.LucidApiClient;
import com.selbelor.lucidpix.data.network.model.HashTagRequest;
import com.selbelor.lucidpix.data.network.model.HashTagResponse;
import com.selbelor.lucidpix.data.network.model.ShareImageRequest;
import com.selbelor.lucidpix.data.network.model.UpdateImageRequest;
import com.selbelor.lucidpix.data.network.model.UploadImageRequest;
import com.selbelor.lucidpix.data.network.service.ImageService;
import com.selbelor.lucidpix.data.network.service.ShareService;
import com.selbelor.lucidpix.data.preferences.AppPreferences;
import com.selbelor.lucidpix.data.repository.auth.AuthRepository;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.util.FileUtils;
import com.selbelor.util.tuple.Triple;

import timber.log.Timber;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no state besides the auth repository; each call creates a new service through
 * LucidApiClient.createService and a new request object.
 */
public final class ImageShareRepository implements ImageShareApi {
    /**
     * Supplies the token for every request; getAccessToken converts and validates what it emits.
     */
    private final AuthRepository localRepository;

    public ImageShareRepository(AuthRepository localRepository) {
        this.localRepository = localRepository;
    }

    /**
     * An empty image fails at once with IllegalArgumentException. Once the chain starts, any
     * failure becomes an empty list: a missing token, a network error or a null tag list. Callers
     * therefore cannot tell a failure from an image that has no tags.
     */
    @Override
    public Observable<List<String>> getHashTags(String image) {
        if (TextUtils.isEmpty(image)) {
            Timber.d("api-shareImg getHashTagRx: empty image64Encode");
            return Observable.error(new IllegalArgumentException("empty image64Encode"));
        }
        return getAccessToken().flatMap(token -> requestHashTags(image, token))
                .map(ImageShareRepository::extractTags)
                .onErrorReturn(ImageShareRepository::emptyHashTagList);
    }

    /**
     * Always posts with isPublic set to true; postImage describes how the two files are loaded.
     */
    @Override
    public Observable<Boolean> uploadImage(String uploadImageId, String jpegImagePath, String pngImagePath, String imageTitle, String imagePath) {
        return postImage(uploadImageId, jpegImagePath, pngImagePath, imageTitle, imagePath, true);
    }

    /**
     * The path comes second here but the title comes second in updateImage, so the two are
     * reordered when delegating; only the path string is sent, no image data.
     */
    @Override
    public Observable<Boolean> saveImage(String imageId, String imagePath, String imageTitle) {
        return updateImage(imageId, imageTitle, imagePath);
    }

    /**
     * Only an empty id is returned as a stream error. Token and request failures are logged and
     * emitted as false, and a non-empty response string is emitted as true.
     */
    @Override
    public Observable<Boolean> updateImage(String uploadImageId, String imageTitle, String imagePath) {
        if (TextUtils.isEmpty(uploadImageId)) {
            Timber.d("api-img updateImageRx: no uploadId");
            return Observable.error(new IllegalArgumentException("no uploadId"));
        }
        Timber.d("api-img updateImageRx.begin: id[%s]", uploadImageId);
        return getAccessToken().flatMap(token -> updateImageApi(uploadImageId, imageTitle, imagePath, token))
                .map(ImageShareRepository::isUpdateSuccess)
                .onErrorReturn(ImageShareRepository::onUpdateImageError);
    }

    @Override
    public Observable<Boolean> updateShareInfo(String uploadImageId, String shareChannel, String feature) {
        // Same checks and results as updateImage; only the share channel and feature are sent.
        if (TextUtils.isEmpty(uploadImageId)) {
            Timber.d("api-img updateShareInfo: no uploadId");
            return Observable.error(new IllegalArgumentException("no uploadId"));
        }
        return getAccessToken().flatMap(token -> LucidApiClient.createService(ImageService.class)
                        .updateImage(new UpdateImageRequest(uploadImageId, token, null, null).withShareInfo(shareChannel, feature).build()))
                .map(ImageShareRepository::isUpdateSuccess)
                .onErrorReturn(ImageShareRepository::onUpdateImageError);
    }

    /**
     * postImageApi checks uploadId only after both files are encoded and the token is fetched, so
     * an empty id still pays for the file work before it fails.
     */
    @Override
    public Observable<Boolean> postImage(String uploadId, String jpegImagePath, String pngImagePath, String title, String imagePath, boolean isPublic) {
        // zip waits for the encoded images and the token; a photo without a depth (a frame photo)
        // is sent without one. A missing file or empty token errors
        // the whole stream, because postImageApi's onErrorReturn only covers the upload request.
        return Observable.zip(loadEncodedImage(jpegImagePath), pngImagePath == null ? Observable.just("") : loadEncodedImage(pngImagePath), getAccessToken(), ImageShareRepository::toUploadTriple)
                .flatMap(triple -> postImageApi(uploadId, title, imagePath, isPublic, triple));
    }

    /**
     * Unlike postImage, the PNG is required here: a PNG path whose file does not exist errors the
     * zip before any request is sent.
     */
    @Override
    public Observable<Boolean> shareImage(String jpegPath, String pngPath, String imageId, boolean didRemoveLogo, Map<String, Boolean> extraProperty) {
        return Observable.zip(loadEncodedImage(jpegPath), loadEncodedImage(pngPath), getAccessToken(), ImageShareRepository::toShareTriple)
                .flatMap(triple -> shareImageApi(imageId, didRemoveLogo, extraProperty, triple));
    }

    /**
     * Packs the values in zip order, JPEG first, PNG second and token third; the Api methods cast
     * them back by that position.
     */
    private static Triple toUploadTriple(String jpeg64, String png64, String token) throws Exception {
        return new Triple<>(jpeg64, png64, token);
    }

    private static Triple toShareTriple(String jpeg64, String png64, String token) throws Exception {
        return new Triple<>(jpeg64, png64, token);
    }

    private ObservableSource<Boolean> postImageApi(String uploadId, String title, String imagePath, boolean isPublic, Triple data) throws Exception {
        String jpeg64 = (String) data.first;
        String png64 = (String) data.second;
        String token = (String) data.third;
        // An empty id returns an error rather than false, because onErrorReturn is attached only
        // to the request below.
        if (TextUtils.isEmpty(uploadId)) {
            Timber.d("api-img postImageApiRx: no uploadId");
            return Observable.error(new IllegalArgumentException("no uploadId"));
        }
        Timber.d("api-img postImageApiRx.begin: id[%s]", uploadId);
        return LucidApiClient.createService(ImageService.class)
                .uploadImage(new UploadImageRequest(uploadId, jpeg64, png64, title, imagePath, token, AppPreferences.getInstance().getClientInfo(), isPublic)
                        .build())
                .map(ImageShareRepository::isPostSuccess)
                .onErrorReturn(ImageShareRepository::onPostImageError);
    }

    private ObservableSource<Boolean> shareImageApi(String imageId, boolean didRemoveLogo, Map<String, Boolean> extraProperty, Triple data) throws Exception {
        // Despite their names, these hold the base64 strings made by loadEncodedImage, not file
        // paths.
        String jpegPath = (String) data.first;
        String pngPath = (String) data.second;
        String token = (String) data.third;
        // An empty token returns an error, not false, because it is returned before the request
        // chain that carries onErrorReturn.
        if (TextUtils.isEmpty(token)) {
            Timber.d("api-img shareImageApiRx: no tokenId");
            return Observable.error(new IllegalArgumentException("no tokenId"));
        }
        return LucidApiClient.createService(ShareService.class)
                .shareImage(new ShareImageRequest<>(jpegPath, pngPath, token, imageId, didRemoveLogo, extraProperty, AppPreferences.getInstance().getClientInfo())
                        .build())
                .map(ImageShareRepository::isShareSuccess)
                .onErrorReturn(ImageShareRepository::onShareImageError);
    }

    /**
     * Turns the auth repository's token into an Observable so it can be zipped or flatMapped into
     * the request chains; requireToken turns an empty token into IllegalAccessException.
     */
    private Observable<String> getAccessToken() {
        return localRepository.getToken()
                .toObservable()
                .map(ImageShareRepository::requireToken);
    }

    private static String requireToken(String token) throws Exception {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalAccessException("Token error");
        }
        return token;
    }

    /**
     * Sends the title and path with the id; updateShareInfo builds the same request type with
     * these two as null and adds the share fields instead.
     */
    private static ObservableSource<String> updateImageApi(String uploadImageId, String imageTitle, String imagePath, String token) throws Exception {
        return LucidApiClient.createService(ImageService.class)
                .updateImage(new UpdateImageRequest(uploadImageId, token, imageTitle, imagePath).build());
    }

    /**
     * Success means the server returned any non-empty string; for example, "" or null gives false.
     */
    private static Boolean isPostSuccess(String response) throws Exception {
        Timber.d("api-img postImageApiRx: %s", response);
        return !TextUtils.isEmpty(response);
    }

    private static Boolean isShareSuccess(String response) throws Exception {
        Timber.d("api-img shareImageApiRx response: %s", response);
        return !TextUtils.isEmpty(response);
    }

    private static Boolean isUpdateSuccess(String response) throws Exception {
        Timber.d("api-img updateImageRx:response %s", response);
        return !TextUtils.isEmpty(response);
    }

    /**
     * Logs the upload error and swallows it, so the caller sees false instead of an error.
     */
    private static Boolean onPostImageError(Throwable t) throws Exception {
        Timber.e(t, "api-img postImageApiRx error");
        return false;
    }

    private static Boolean onShareImageError(Throwable t) throws Exception {
        Timber.e(t, "api-img shareImageApiRx error");
        return false;
    }

    private static Boolean onUpdateImageError(Throwable t) throws Exception {
        Timber.e(t, "api-img updateImageRx error");
        return false;
    }

    /**
     * fromCallable defers the work, so the existence check, the bitmap decode and the encoding run
     * only when zip subscribes.
     */
    private static Observable<String> loadEncodedImage(String imagePath) {
        return Observable.fromCallable(() -> ImageShareRepository.isImageFileValid(imagePath))
                .map(isValid -> ImageShareRepository.loadBitmap(imagePath, isValid))
                .map(ImageShareRepository::encodeBitmap);
    }

    private static Boolean isImageFileValid(String imagePath) throws Exception {
        return FileUtils.fileExists(imagePath);
    }

    /**
     * If the existence check failed, this throws IllegalArgumentException carrying the path, which
     * errors the enclosing zip.
     */
    private static Bitmap loadBitmap(String imagePath, Boolean isValid) throws Exception {
        if (!isValid) {
            throw new IllegalArgumentException(String.format("imagePath %s", imagePath));
        }
        return BitmapUtils.loadBitmap(LucidPixApplication.getAppContext(), imagePath);
    }

    private static String encodeBitmap(Bitmap bitmap) throws Exception {
        return BitmapUtils.encodeToBase64(bitmap, 100);
    }

    private static ObservableSource<HashTagResponse> requestHashTags(String image64, String token) throws Exception {
        return LucidApiClient.createService(ShareService.class)
                .getHashTags(new HashTagRequest(token, image64).build());
    }

    /**
     * A null response or a null tag list is thrown here so that onErrorReturn in getHashTags turns
     * it into an empty list; otherwise the response's own list is returned.
     */
    private static List<String> extractTags(HashTagResponse rs) throws Exception {
        if (rs == null || rs.getTags() == null) {
            throw new IllegalArgumentException("HashTag Can't be null");
        }
        Timber.d("api-shareImg getHashTagListRx:size %d", rs.getTags().size());
        return rs.getTags();
    }

    private static List<String> emptyHashTagList(Throwable t) throws Exception {
        Timber.e(t, "api-shareImg getHashTagRx error");
        return new ArrayList<>();
    }
}
