/*
 * Wraps one authority string, kept unchanged and handed back by value() to the code that requests
 * a room token.
 */
package com.taptap.taprtc;

/**
 * The authority string that the backend turns into a room token.
 */
public class Authority {
    private final String authorityString;

    public Authority(String authorityString) {
        this.authorityString = authorityString;
    }

    public String value() {
        return authorityString;
    }
}
