/*
 * Translates GME integer result codes into TapRTCException codes, so callers can pass any GME
 * return value and either carry on or get an exception.
 */
package com.taptap.taprtc.gme;

import com.taptap.taprtc.TapRTCException;

public class GMEErrorHelper {

    /**
     * Maps a GME result code to a TapRTCException; a code of 0 means success.
     */
    public static void checkGMEError(int errorCode) throws TapRTCException {
        // Every nonzero code throws, so a caller that accepts some nonzero result, as
        // GMERTCEngine.init does with 7015, has to filter it out before calling.
        if (errorCode == 0) return;

        // Several GME codes share one TapRTC code: 7001, 7004 and 10005 all give CODE_NET_ERROR
        // (-3), and 1005 and 7000 both give CODE_TIMEOUT (-8).
        switch (errorCode) {
            case 1004:
                throw new TapRTCException(TapRTCException.CODE_INVALID_ARGS, "Invalid arguments!");
            case 1006:
                throw new TapRTCException(TapRTCException.CODE_UNIMPLEMENT, "Not implement!");
            case 7001:
            case 7004:
            case 10005:
                throw new TapRTCException(TapRTCException.CODE_NET_ERROR, "Net error!");
            case 1005:
            case 7000:
                throw new TapRTCException(TapRTCException.CODE_TIMEOUT, "Timeout!");
            case 7006:
                throw new TapRTCException(TapRTCException.CODE_AUTH_FAILED, "Auth failed!");
            case 7007:
                throw new TapRTCException(TapRTCException.CODE_ALREADY_IN_ROOM, "Already in room!");
            case 7009:
                throw new TapRTCException(TapRTCException.CODE_NO_PERMISSION, "No permission!");
            case 7014:
                throw new TapRTCException(TapRTCException.CODE_LIB_ERROR, "So broken!");
            case 1101:
                throw new TapRTCException(TapRTCException.CODE_NOT_INIT, "SDK not init!");
            case 1202:
                throw new TapRTCException(TapRTCException.CODE_ROOM_NOT_EXITED, "Room not exited!");
            case 1201:
                throw new TapRTCException(TapRTCException.CODE_ROOM_NOT_EXIST, "Room not exist!");
            case 1301:
                throw new TapRTCException(TapRTCException.CODE_DEVICE_ERROR, "Device error!");
            // Any unlisted code, negative ones included, becomes CODE_UNKNOWN, and the GME value
            // is not kept in the exception.
            default:
                throw new TapRTCException(TapRTCException.CODE_UNKNOWN, "Unknown error!");
        }
    }

}
