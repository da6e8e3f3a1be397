package com.selbelor.lucidpix.data.exception;

/**
 * Raised when there is no usable network, or a request or its response stream fails. The cause,
 * when given, is the underlying I/O failure.
 */
public class NetworkConnectionException extends Exception {

    public NetworkConnectionException() {
        super();
    }

    public NetworkConnectionException(String message) {
        super(message);
    }

    public NetworkConnectionException(Throwable cause) {
        super(cause);
    }
}
