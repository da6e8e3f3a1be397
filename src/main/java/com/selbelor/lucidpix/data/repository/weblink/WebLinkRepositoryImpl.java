/*
 * Resolves a web link for a front and back image pair, first from the local database source and,
 * if that lookup errors, from the API source. Each link is tagged with whether it came from the
 * local store. Links fetched remotely and non-empty are inserted locally before being emitted, so
 * a later call for the same pair is served from the database. Both sources are built in the
 * constructor from app-wide singletons.
 */
package com.selbelor.lucidpix.data.repository.weblink;

import android.text.TextUtils;
import android.util.Pair;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.db.LucidDatabase;
import com.selbelor.lucidpix.data.db.WebViewerDao;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.repository.auth.AuthRepository;
import com.selbelor.lucidpix.data.repository.weblink.local.DatabaseWebLinkSource;
import com.selbelor.lucidpix.data.repository.weblink.remote.ApiWebLinkSource;
import com.selbelor.util.FileUtils;

import timber.log.Timber;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

public final class WebLinkRepositoryImpl implements WebLinkRepository {

    private WebLinkSource remoteSource;
    private WebLinkSource localSource;

    public WebLinkRepositoryImpl() {
        AuthRepository authSource = RepositoryFactory.getInstance(LucidPixApplication.getAppContext()).lucidTokenSource;
        remoteSource = new ApiWebLinkSource(authSource);
        WebViewerDao webViewerDao = LucidDatabase.getInstance(LucidPixApplication.getAppContext()).getWebViewerDao();
        localSource = new DatabaseWebLinkSource(webViewerDao);
    }

    // Looks the link up locally first and falls back to the remote source on error.
    @Override
    public Observable<String> getWebLink(String frontImgPath, String backImgPath) {
        // Both files must exist; otherwise the stream errors before either source is queried.
        if (!FileUtils.fileExists(frontImgPath) || !FileUtils.fileExists(backImgPath)) {
            return Observable.error(new IllegalArgumentException("generateWebLink wrong input"));
        }
        // Local results are tagged true so resolveLink does not store them a second time.
        Observable localLinks = localSource.getWebLink(frontImgPath, backImgPath)
                .map(WebLinkRepositoryImpl::toPairTrue);
        // The throwable is ignored: any local error, whatever its cause, sends the lookup to the
        // remote source.
        Function resumeFunction = (Function<Throwable, ObservableSource>) throwable -> fallbackToRemote(frontImgPath, backImgPath, throwable);
        return localLinks.onErrorResumeNext(resumeFunction)
                .flatMap((Function<Pair<String, Boolean>, ObservableSource>) pair -> resolveLink(frontImgPath, backImgPath, pair));
    }

    // Links fetched remotely are stored locally before being emitted.
    private ObservableSource resolveLink(String frontImgPath, String backImgPath, Pair<String, Boolean> pair) throws Exception {
        String link = pair.first;
        boolean isCached = pair.second;
        // Cached links and empty links pass through unchanged, so an empty remote result is never
        // stored.
        if (isCached || TextUtils.isEmpty(link)) {
            return Observable.just(link);
        }
        // The link is emitted only after the insert succeeds; a failed insert reaches the
        // subscriber as an error instead of the link.
        return localSource.addWebLink(frontImgPath, backImgPath, link).toObservable()
                .map(linkId -> logWebLinkAdded(link, linkId));
    }

    /**
     * Remote results are tagged false so resolveLink knows to store them.
     */
    private ObservableSource fallbackToRemote(String frontImgPath, String backImgPath, Throwable throwable) throws Exception {
        return remoteSource.getWebLink(frontImgPath, backImgPath)
                .map(WebLinkRepositoryImpl::toPairFalse);
    }


    private static Pair<String, Boolean> toPairTrue(String link) throws Exception {
        return new Pair<>(link, Boolean.TRUE);
    }

    /**
     * Returns the link unchanged so the insert step still emits the URL, not the row id.
     */
    private static String logWebLinkAdded(String link, Long linkId) throws Exception {
        Timber.d("addWebLink id: %d", linkId);
        return link;
    }

    private static Pair<String, Boolean> toPairFalse(String link) throws Exception {
        return new Pair<>(link, Boolean.FALSE);
    }
}
