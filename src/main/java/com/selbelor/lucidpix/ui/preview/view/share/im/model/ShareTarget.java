package com.selbelor.lucidpix.ui.preview.view.share.im.model;

/**
 * An app the photo can be shared to, named by its package.
 */
public class ShareTarget {

    public final String packageName;

    public ShareTarget(String packageName) {
        this.packageName = packageName;
    }
}
