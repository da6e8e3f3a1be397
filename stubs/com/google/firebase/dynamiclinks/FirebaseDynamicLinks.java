// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (Dynamic Links, not served here): hands
// out DynamicLink builders, which build the long link from its parts and a short link derived from it.
package com.google.firebase.dynamiclinks;

public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
