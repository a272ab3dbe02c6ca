/*
 * Value type wrapping an open id string, with equality and hashing on that string so instances
 * work as map keys, as in the room caches.
 */
package com.taptap.taprtc;

import android.text.TextUtils;

import java.util.Objects;

public class UserID {
    private final String openIdString;

    /**
     * The constructor accepts null or empty; only validate checks it.
     */
    public UserID(String openIdString) {
        this.openIdString = openIdString;
    }

    public String value() {
        return openIdString;
    }

    /**
     * Throws CODE_INVALID_ARGS for null or "", as in new UserID("").validate().
     */
    public void validate() throws TapRTCException {
        if (TextUtils.isEmpty(openIdString)) {
            throw new TapRTCException(TapRTCException.CODE_INVALID_ARGS, "null open id!");
        }
    }

    @Override
    public String toString() {
        return openIdString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserID userID = (UserID) o;
        // Objects.equals makes two UserIDs that both wrap null compare equal.
        return Objects.equals(openIdString, userID.openIdString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(openIdString);
    }
}
