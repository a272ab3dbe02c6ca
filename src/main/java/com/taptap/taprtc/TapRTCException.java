/*
 * Checked exception that carries an integer code next to the message, so callers can branch on
 * getCode(); GMEErrorHelper converts engine results into these codes.
 */
package com.taptap.taprtc;

public class TapRTCException extends Exception {
    /**
     * Constructors without a code leave CODE_UNKNOWN.
     */
    private int code = CODE_UNKNOWN;

    /**
     * Codes 1 and 2 are positive, and the others are distinct negatives from -1 down to -13.
     */
    public final static int CODE_UNKNOWN = -1;
    public final static int CODE_JOIN_ROOM_ERROR = 2;
    public final static int CODE_INIT_ERROR = 1;

    public final static int CODE_UNIMPLEMENT = -2;
    public final static int CODE_NET_ERROR = -3;
    public final static int CODE_AUTH_FAILED = -4;
    public final static int CODE_ALREADY_IN_ROOM = -5;
    public final static int CODE_NO_PERMISSION = -6;
    public final static int CODE_LIB_ERROR = -7;
    public final static int CODE_TIMEOUT = -8;
    public final static int CODE_INVALID_ARGS = -9;
    public final static int CODE_NOT_INIT = -10;
    public final static int CODE_ROOM_NOT_EXITED = -11;
    public final static int CODE_ROOM_NOT_EXIST = -12;
    public final static int CODE_DEVICE_ERROR = -13;


    public TapRTCException(String message) {
        super(message);
    }

    /**
     * This is the only constructor that sets the code; TapRTCEngine.init and GMEErrorHelper use
     * it.
     */
    public TapRTCException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * It keeps the cause of a wrapped failure, such as the TapNetException in GMERTCEngine.init.
     */
    public TapRTCException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // An invalid open id renders as TapRTCException{code=-9msg=null open id!}.
        return "TapRTCException{" + "code=" + code + "msg=" + getMessage() + "}";
    }
}
