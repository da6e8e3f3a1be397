/*
 * Contract for turning a pair of front and back image paths into a web link stream.
 */
package com.selbelor.lucidpix.data.repository.weblink;

import io.reactivex.Observable;

public interface WebLinkRepository {
    Observable<String> getWebLink(String frontImgPath, String backImgPath);
}
