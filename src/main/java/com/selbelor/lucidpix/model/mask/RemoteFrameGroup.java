package com.selbelor.lucidpix.model.mask;

import java.util.Map;

/**
 * One document of the Firestore "frame_group" collection: the group is named by the document id,
 * and the document's fields are its image URLs by kind (e.g. "thumb").
 */
public final class RemoteFrameGroup {

    public final String name;
    public final Map<String, Object> urls;

    public RemoteFrameGroup(String name, Map<String, Object> urls) {
        this.name = name;
        this.urls = urls;
    }
}
