// Stand-in for com.google.firebase.functions.FirebaseFunctions (Cloud Functions, not served here): callable
// functions run in-process. The only one is "verifySignature" (purchase verification), which answers
// {"verified": false} for every purchase; any other name fails with NOT_FOUND.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFunctions {

    private static FirebaseFunctions instance;

    private FirebaseFunctions() {
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    Task<HttpsCallableResult> call(String name, Object data) {
        if ("verifySignature".equals(name)) {
            return Tasks.forResult(new HttpsCallableResult(verifySignature()));
        }
        return Tasks.forException(new FirebaseFunctionsException("NOT_FOUND",
                FirebaseFunctionsException.Code.NOT_FOUND, null));
    }

    // No signing key exists here, so no signature can be checked: every purchase is not verified.
    private static Map<String, Object> verifySignature() {
        Map<String, Object> reply = new HashMap<>();
        reply.put("verified", false);
        return reply;
    }
}
