package com.selbelor.lucidpix.data.repository.weblink;

import io.reactivex.Observable;
import io.reactivex.u;

/**
 * Source of web links keyed by project id and asset.
 */
public interface WebLinkSource {

    Observable<String> getWebLink(String projectId,
                               String asset);

    u<Long> addWebLink(String projectId,
                             String asset,
                             String link);
}
