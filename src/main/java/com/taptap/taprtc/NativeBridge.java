/*
 * Bridges the native "taprtc" library and Java. Loading the class loads the library and registers
 * invoke with native code. Native code then calls invoke with a method id and a JSON parameter
 * string, and gets back a JSON string holding code 0 with content, or code -3 with a message. A
 * shared static sync-request client is created by the init method id, so the convert and acquire
 * ids only work after it. The push id hands a native tick to the Android main thread.
 */
package com.taptap.taprtc;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.taptap.taprtc.gme.EnginePollHelper;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.taptap.taprtc.net.TapRTCSyncRequestImpl;
import com.tencent.av.wrapper.GMEJavaInstance;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeBridge {

    static {
        // The library has to be loaded before the native init call below, or that call throws
        // UnsatisfiedLinkError.
        System.loadLibrary("taprtc");

        try {
            // getMethod must name exactly invoke's parameter types; if the lookup throws, class
            // initialisation fails with the wrapped exception.
            init(NativeBridge.class.getMethod("invoke", int.class, String.class));
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These are the method ids that invoke accepts; any other id gets a null reply.
     */
    private static final int METHOD_INIT = 1;
    private static final int METHOD_CONVERT_USER = 2;
    private static final int METHOD_ACQUIRE_AUTH = 3;
    private static final int METHOD_PUSH_IN_MAIN_THREAD = 4;

    /**
     * Only METHOD_INIT sets this, and later calls share it; until then it is null, so convert and
     * acquire calls end in the caught exception and an error reply.
     */
    private static TapRTCSyncRequest syncRequest;

    private static native void init(Method method);

    public native static void poll();

    public native static void tickInMainThread();

    /**
     * This overload is separate from the native init(Method) used at class load; it only prepares
     * the poll helper and the GME Java environment, and gives native code nothing back.
     */
    public static void init(Activity activity) {
        EnginePollHelper.createEnginePollHelper(true);
        GMEJavaInstance.InitJavaEnv(activity);
    }

    /**
     * A null or empty params leaves paramsJson null, so every case that reads fields ends in the
     * caught exception and an error reply. Malformed JSON returns an error before dispatch. For
     * example, method 2 with {"open_id":"a"} resolves through syncRequest and returns
     * {"code":0,"content":{"open_id":...}}.
     */
    public static String invoke(int method, String params) {
        JSONObject paramsJson = null;
        if (!TextUtils.isEmpty(params)) {
            try {
                paramsJson = new JSONObject(params);
            } catch (JSONException e) {
                return makeErrorJson(e.getMessage());
            }
        }
        switch (method) {
            case METHOD_CONVERT_USER:
                try {
                    String openIdString = paramsJson.getString("open_id");
                    UserID userID = syncRequest.transformOpenID(openIdString);

                    JSONObject content = new JSONObject();
                    content.put("open_id", userID.value());
                    return makeSuccessJson(content);
                } catch (Exception e) {
                    return makeErrorJson(e.getMessage());
                }
            case METHOD_ACQUIRE_AUTH:
                try {
                    String openId = paramsJson.getString("open_id");
                    String roomId = paramsJson.getString("room_id");
                    String authority = paramsJson.getString("authority");
                    // The reply puts the returned token under the key authority, and takes room_id
                    // from the result rather than from the request.
                    TapRTCSyncRequest.JoinRoomResult joinRoomResult = syncRequest.acquireRoomToken(new UserID(openId), new RoomID(roomId), authority);

                    JSONObject content = new JSONObject();
                    content.put("room_id", joinRoomResult.roomId);
                    content.put("authority", joinRoomResult.token);
                    return makeSuccessJson(content);
                } catch (Exception e) {
                    return makeErrorJson(e.getMessage());
                }
            case METHOD_INIT:
                try {
                    String hostUrl = paramsJson.getString("host_url");
                    // syncRequest is replaced before the other fields are read, so a call missing
                    // app_id still switches to the new host while it returns an error.
                    syncRequest = new TapRTCSyncRequestImpl(hostUrl);

                    String appId = paramsJson.getString("app_id");
                    String appKey = paramsJson.getString("app_key");
                    String openId = paramsJson.getString("open_id");
                    String deviceId = paramsJson.getString("device_id");
                    TapRTCSyncRequest.InitResult initResult = syncRequest.initialize(appId, appKey, new UserID(openId), new DeviceID(deviceId));

                    JSONObject content = new JSONObject();
                    content.put("app_id", initResult.appId);
                    content.put("open_id", initResult.openId);
                    return makeSuccessJson(content);
                } catch (Exception e) {
                    return makeErrorJson(e.getMessage());
                }
            case METHOD_PUSH_IN_MAIN_THREAD:
                // This returns at once and tickInMainThread runs later on the main looper; the
                // empty string tells this handled call apart from the null reply for unknown ids.
                mainHandler.post(NativeBridge::tickInMainThread);
                return "";
            default:
                return null;
        }
    }

    /**
     * Every failure uses code -3 with the exception message; if that message is null,
     * JSONObject.put leaves the message key out.
     */
    private static String makeErrorJson(String message) {
        JSONObject res = new JSONObject();
        try {
            res.put("code", -3);
            res.put("message", message);
        } catch (JSONException e) {
            return null;
        }
        return res.toString();
    }

    /**
     * A null content yields just {"code":0}.
     */
    private static String makeSuccessJson(JSONObject content) {
        JSONObject res = new JSONObject();
        try {
            res.put("code", 0);
            if (content != null) {
                res.put("content", content);
            }
        } catch (JSONException e) {
            return null;
        }
        return res.toString();
    }

    public native static void test();

}
