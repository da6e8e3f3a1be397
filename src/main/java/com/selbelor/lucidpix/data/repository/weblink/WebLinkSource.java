package com.selbelor.lucidpix.data.repository.weblink;

import io.reactivex.o;
import io.reactivex.u;

public interface WebLinkSource {

    /**
     * The front and back file names together identify one link.
     */
    o<String> getWebLink(String frontImgFileName, String backImgFileName);

    /**
     * The Long is logged by the repository as the added link's id.
     */
    u<Long> addWebLink(String frontImgFileName, String backImgFileName, String webLink);
}
