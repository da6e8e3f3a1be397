package com.selbelor.lucidpix.data.repository.weblink;

import io.reactivex.o;

public interface WebLinkRepository {
    /**
     * Takes paths to the front and back image files.
     */
    o<String> getWebLink(String frontImgPath, String backImgPath);
}
