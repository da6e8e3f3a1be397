/*
 * Declares reactive insert, and lookup by image and depth, for stored web viewer links.
 */
package com.selbelor.lucidpix.data.db;

import io.reactivex.Single;

public interface WebViewerDao {
    Single<Long> insert(WebViewerLink webViewerLink);

    Single<WebViewerLink> findLink(String image, String depth);
}
