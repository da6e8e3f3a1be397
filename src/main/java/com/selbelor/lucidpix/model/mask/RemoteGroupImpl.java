package com.selbelor.lucidpix.model.mask;

import android.net.Uri;

/**
 * A group listed in the Firestore "frame_group" collection, with its thumbnail on the server.
 */
public final class RemoteGroupImpl extends MaskGroup<Uri> {

    public RemoteGroupImpl(Uri thumbnail, String name) {
        super(thumbnail, name, false);
    }
}
