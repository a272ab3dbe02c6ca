/*
 * Wraps a device id string; value() returns exactly what the constructor was given.
 */
package com.taptap.taprtc;

public class DeviceID {
    private final String deviceIdString;

    public DeviceID(String deviceIdString) {
        this.deviceIdString = deviceIdString;
    }

    public String value() {
        return deviceIdString;
    }
}
