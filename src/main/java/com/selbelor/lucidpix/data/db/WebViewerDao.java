package com.selbelor.lucidpix.data.db;

import io.reactivex.u;

/**
 * Rows are keyed by `image`, and lookups match both `image` and `depth`.
 */
public interface WebViewerDao {
    u<Long> insert(WebViewerLink webViewerLink);

    u<WebViewerLink> findLink(String image, String depth);
}
