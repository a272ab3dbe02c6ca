/*
 * Holds public, mutable settings for engine init and rooms; every field starts null except
 * profile, which defaults to MID.
 */
package com.taptap.taprtc;

/**
 * Settings read by TapRTCEngine.init and by rooms. serverUrl is the backend's host name.
 */
public class Config {

    public enum Profile {
        LOW, MID, HIGH
    }

    public String serverUrl;
    public String appId;
    public String appKey;
    public UserID userId;
    public DeviceID deviceId;
    public Profile profile = Profile.MID;
}
