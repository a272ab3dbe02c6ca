/*
 * Wraps a room id string; construction accepts anything, and validate() throws when the id is null
 * or empty.
 */
package com.taptap.taprtc;

import android.text.TextUtils;

public class RoomID {
    private final String roomIdString;

    public RoomID(String roomIdString) {
        this.roomIdString = roomIdString;
    }

    public String value() {
        return roomIdString;
    }

    /**
     * Fails on both null and "".
     */
    public void validate() {
        if (TextUtils.isEmpty(roomIdString)) {
            throw new IllegalArgumentException("null room id!");
        }
    }

    /**
     * Gives the raw id, so string concatenation and log lines show the bare room id.
     */
    @Override
    public String toString() {
        return roomIdString;
    }
}
