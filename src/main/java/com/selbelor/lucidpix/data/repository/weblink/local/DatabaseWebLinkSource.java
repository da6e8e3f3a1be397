/*
 * Backs WebLinkSource with WebViewerDao, keyed by the front and back image file names. Lookups map
 * the stored WebViewerLink to its URL, and adds wrap the pair and the link in a new WebViewerLink
 * for the DAO to insert.
 */
package com.selbelor.lucidpix.data.repository.weblink.local;

import com.selbelor.lucidpix.data.db.WebViewerDao;
import com.selbelor.lucidpix.data.db.WebViewerLink;
import com.selbelor.lucidpix.data.repository.weblink.WebLinkSource;

import timber.log.Timber;

import io.reactivex.Observable;
import io.reactivex.Single;

public final class DatabaseWebLinkSource implements WebLinkSource {

    private final WebViewerDao database;

    public DatabaseWebLinkSource(WebViewerDao database) {
        this.database = database;
    }

    @Override
    public Observable<String> getWebLink(String frontImgFileName, String backImgFileName) {
        Timber.d("DatabaseWebLinkSource getWebLink");

        // Only the URL leaves this source; a DAO error propagates to WebLinkRepositoryImpl, which
        // then asks the remote source.
        return database.findLink(frontImgFileName, backImgFileName).map(WebViewerLink::getUrl).toObservable();
    }

    @Override
    public Single<Long> addWebLink(String frontImgFileName, String backImgFileName, String webLink) {
        Timber.d("DatabaseWebLinkSource addWebLink");

        WebViewerLink webViewerLink = new WebViewerLink(frontImgFileName, backImgFileName, webLink);
        // Returns the DAO's Single of the new row id, which WebLinkRepositoryImpl logs before
        // emitting the link.
        return database.insert(webViewerLink);
    }
}
