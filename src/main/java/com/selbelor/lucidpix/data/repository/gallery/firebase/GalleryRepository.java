/*
 * Loads gallery posts page by page, and single post details, from the API. Every request path
 * first checks that the API base URL resolves by DNS, then fetches an auth token, then sends a
 * request built from that token. A failed lookup or an empty token stops the chain before any
 * request is sent. The two paging fields are shared state: toGalleryItems rewrites them from each
 * response, and getNextItems reads them to pick the next page or to stop. Paging failures give
 * empty lists rather than errors.
 */
package com.selbelor.lucidpix.data.repository.gallery.firebase;

import android.text.TextUtils;

import com.selbelor.lucidpix.data.network.LucidApiClient;
import com.selbelor.lucidpix.data.network.model.GalleryRequest;
import com.selbelor.lucidpix.data.network.model.GalleryResponse;
import com.selbelor.lucidpix.data.network.model.PostRequest;
import com.selbelor.lucidpix.data.network.model.PostResponse;
import com.selbelor.lucidpix.data.network.service.ApiService;
import com.selbelor.lucidpix.data.repository.auth.AuthRepository;
import com.selbelor.lucidpix.data.repository.gallery.GallerySource;
import com.selbelor.lucidpix.model.gallery.IFollowable;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.model.gallery.PostDetail;
import com.selbelor.lucidpix.model.gallery.mapper.GalleryPostMapper;
import com.selbelor.lucidpix.model.gallery.mapper.PostResponseMapper;
import com.selbelor.lucidpix.utils.NetworkUtils;

import timber.log.Timber;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.ArrayList;
import java.util.List;

public final class GalleryRepository implements GallerySource<String> {

    /**
     * Starts at 1 while currentPage starts at 0, so a getNextItems call made before any page has
     * arrived still passes the limit check and asks for page 1.
     */
    private int totalPages = 1;

    private int currentPage;

    private AuthRepository authRepository;

    public GalleryRepository(AuthRepository authRepository) {
        this.authRepository = authRepository;
    }

    @Override
    public Observable<List<IGalleryItem<String>>> getItems() {

        return checkNetwork().flatMap(this::fetchFirstPage);
    }

    @Override
    public Observable<List<IGalleryItem<String>>> getNextItems() {

        // For example, after a response with currentPage 5 and totalPages 5, this returns an empty
        // list at once, with no DNS check or request. With currentPage 2 it goes on and requests
        // page 3.
        if (currentPage >= totalPages) {
            Timber.d("getNextPagedGalleryItems reach max page: %d", currentPage);
            return (Observable) Observable.just((Object) new ArrayList());
        }

        return checkNetwork().flatMap(this::fetchNextPage);
    }

    @Override
    public Observable<IFollowable> getPostDetails(String id) {
        // Unlike the list calls, a failed DNS check here ends the stream in an error rather than
        // an empty result.
        return checkNetwork().flatMap(is -> fetchPostIfResolved(id, is));
    }

    private Observable<List<IGalleryItem<String>>> fetchGalleryPage(String token, int page) {

        Timber.d("getGalleryItemsRx: page = %d", page);

        // Any request or mapping error is turned into an empty list, so subscribers to the paging
        // calls see an empty page instead of an error.
        return LucidApiClient.createService(ApiService.class).getGallery(new GalleryRequest(token, page).build())
                .<List<IGalleryItem<String>>>map(this::toGalleryItems)
                .onErrorReturn(GalleryRepository::logGalleryError);

    }

    private List<IGalleryItem<String>> toGalleryItems(GalleryResponse response) throws Exception {

        Timber.d("getGalleryItemsRx: %s", response.toString());

        // Paging state is overwritten by every successful response, including page 1, so a fresh
        // getItems call resets paging.
        currentPage = response.getCurrentPage();
        totalPages = response.getTotalPages();

        List<IGalleryItem<String>> itemList = new ArrayList<>();
        if (response == null || response.getPosts() == null) {
            Timber.e(new Exception("GalleryResponse null"));

        } else {

            // All posts from a personalized response are flagged archived; posts from any other
            // response are flagged not archived.
            boolean isAdditional = response.isPersonalized();

            for (PostDetail postDetail : response.getPosts()) {

                IGalleryItem<String> item = GalleryPostMapper.map(postDetail);
                // Posts for which the mapper returns null are dropped, so the list can be shorter
                // than the response.
                if (item != null) {
                    item.setArchived(isAdditional);
                    itemList.add(item);
                }
            }
        }

        return itemList;
    }

    private static List logGalleryError(Throwable error) throws Exception {

        Timber.e(error, "getGalleryItemsRx error");

        return new ArrayList();
    }

    private ObservableSource fetchFirstPage(Boolean hasNetwork) throws Exception {

        if (!hasNetwork) {
            return Observable.just((Object) new ArrayList());
        }

        return authRepository.getToken().toObservable().flatMap(this::fetchFirstPageWithToken);
    }

    /**
     * Emits whether the API base URL key resolves by DNS; the list and detail calls gate on this
     * before asking for a token.
     */
    private static Observable<Boolean> checkNetwork() {

        String urlKey = LucidApiClient.getBaseUrlKey();
        return NetworkUtils.resolveDnsAsync(urlKey).toObservable();
    }

    private ObservableSource fetchFirstPageWithToken(String token) throws Exception {

        // An empty token skips the request and yields an empty list, and is logged as an error.
        if (TextUtils.isEmpty(token)) {
            Timber.e(new IllegalAccessException("Token error"));
            return Observable.just((Object) new ArrayList());
        }

        return fetchGalleryPage(token, 1);
    }

    private ObservableSource fetchNextPage(Boolean hasNetwork) throws Exception {

        if (!hasNetwork) {
            return Observable.just((Object) new ArrayList());
        }

        return authRepository.getToken().toObservable().flatMap((String token) -> fetchNextPageWithToken(token));
    }

    private ObservableSource fetchNextPageWithToken(String token) throws Exception {

        if (TextUtils.isEmpty(token)) {
            Timber.e(new IllegalAccessException("Token error"));
            return Observable.just((Object) new ArrayList());
        }

        // Asks for the page after the one last stored by toGalleryItems.
        return fetchGalleryPage(token, currentPage + 1);

    }

    private ObservableSource fetchPostIfResolved(String id, Boolean dnsResolved) throws Exception {

        if (!dnsResolved) {
            // Because this is thrown inside flatMap, getPostDetails subscribers receive it through
            // onError.
            throw new IllegalAccessException("dnsResolved error");
        }

        return authRepository.getToken().toObservable().flatMap((String token) -> fetchPost(id, token));
    }

    private ObservableSource fetchPost(String postId, String token) throws Exception {

        if (TextUtils.isEmpty(token)) {
            Timber.e(new IllegalAccessException("Token error"));
            // An empty token completes the stream with no item and no error.
            return Observable.empty();
        }

        Timber.d("getPostItemRx: token[%s], postId[%s]", "<redacted>", postId);

        return LucidApiClient.createService(ApiService.class).getPost(new PostRequest(token, postId).build())
                .map(GalleryRepository::toPostItem);
    }

    private static IFollowable toPostItem(PostResponse response) throws Exception {

        Timber.d("getPostItemRx: isFollow[%b]", response.getIsFollow());
        Timber.d("getPostItemRx: UserId[%s]", response.getUserId());

        return PostResponseMapper.map(response);
    }
}
