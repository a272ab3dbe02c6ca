/*
 * A network failure that either wraps a thrown cause or holds an HTTP status and message as its
 * text.
 */
package com.taptap.taprtc.net;

public class TapNetException extends Exception {

    public TapNetException(Throwable cause) {
        super(cause);
    }

    public TapNetException(int httpCode, String message) {
        super("HTTP " + httpCode + " " + message);
    }
}
