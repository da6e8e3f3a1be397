// Stand-in for com.google.firebase.functions.HttpsCallableResult (Cloud Functions, not served here): the data
// a callable function answered (a HashMap for an object).
package com.google.firebase.functions;

public class HttpsCallableResult {

    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
