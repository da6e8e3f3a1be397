// Stand-in for com.google.firebase.functions.HttpsCallableReference (Cloud Functions, not served here): a
// named callable function of the in-process FirebaseFunctions.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return FirebaseFunctions.getInstance().call(name, data);
    }
}
