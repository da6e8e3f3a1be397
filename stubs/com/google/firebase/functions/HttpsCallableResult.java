// Stand-in for com.google.firebase.functions.HttpsCallableResult (Cloud Functions, not served here): the data
// a callable function answered (a HashMap for an object).
package com.google.firebase.functions;

import java.util.HashMap;
import java.util.Map;

public class HttpsCallableResult {

    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data instanceof Map && !(data instanceof HashMap) ? new HashMap<>((Map<?, ?>) data) : data;
    }

    public Object getData() {
        return data;
    }
}
