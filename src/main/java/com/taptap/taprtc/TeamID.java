/*
 * Wraps an int team id unchanged, with no range check.
 */
package com.taptap.taprtc;

/**
 * GME's team id is an int.
 */
public class TeamID {
    private final int teamId;

    public TeamID(int teamId) {
        this.teamId = teamId;
    }

    public int value() {
        return teamId;
    }
}
