/*
 * Contract shared by the local and remote link sources: look up a link by two keys, or store one
 * and get back a Long id.
 */
package com.selbelor.lucidpix.data.repository.weblink;

import io.reactivex.Observable;
import io.reactivex.Single;

public interface WebLinkSource {

    Observable<String> getWebLink(String projectId,
                               String asset);

    Single<Long> addWebLink(String projectId,
                             String asset,
                             String link);
}
