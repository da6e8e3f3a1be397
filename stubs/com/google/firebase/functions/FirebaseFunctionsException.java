// Stand-in for com.google.firebase.functions.FirebaseFunctionsException (Cloud Functions, not served here): a
// failed call, with its status code and details.
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {

    public enum Code {
        NOT_FOUND
    }

    private final Code code;
    private final Object details;

    FirebaseFunctionsException(String message, Code code, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public Code getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
