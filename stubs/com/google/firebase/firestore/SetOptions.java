// Stand-in for com.google.firebase.firestore.SetOptions (Cloud Firestore, not served here): whether a set()
// merges into the stored document instead of replacing it.
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions(true);

    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
