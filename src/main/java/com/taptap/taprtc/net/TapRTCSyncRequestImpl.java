/*
 * Makes the backend HTTP calls behind TapRTCSyncRequest. initialize stores the app id, key and
 * device id and fetches the provider id; transformOpenID maps a GME open id back to a UserID;
 * acquireRoomToken gets the token and GME room id used to enter a room. All three go through
 * request, which sends an authenticated GET and returns the body text, so initialize must run
 * first to set the credentials and device id that each request sends.
 */
package com.taptap.taprtc.net;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.taptap.taprtc.DeviceID;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.UserID;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TapRTCSyncRequestImpl implements TapRTCSyncRequest {
    /**
     * Timeout for the whole call, from sending through reading the response.
     */
    private static final long TIMEOUT_MS = 5_000;
    private final String hostUrl;
    private final OkHttpClient httpClient;
    private final Handler requestHandler;
    private String appId;
    private String appKey;
    private String deviceId;

    public TapRTCSyncRequestImpl(String hostUrl) {
        this.hostUrl = hostUrl;
        this.httpClient = new OkHttpClient.Builder()
                .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
        // A dedicated looper thread that runs requests when they are issued from the main thread.
        HandlerThread requestThread = new HandlerThread("TapRTC Http");
        requestThread.start();
        this.requestHandler = new Handler(requestThread.getLooper());
    }

    private String request(String method, Map<String, String> headers, Map<String, String> params) throws TapNetException {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(this.hostUrl)
                .addPathSegment("rtc")
                .addPathSegment("v1")
                .addPathSegments(method)
                .addQueryParameter("deviceId", this.deviceId)
                .addQueryParameter("provider", "GME");
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        // Headers added here are appended, not replaced, so any extra headers passed with the same
        // name are sent alongside these.
        Request.Builder requestBuilder = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("X-LC-Id", this.appId)
                .addHeader("X-LC-Key", this.appKey)
                .get();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }
        Call call = this.httpClient.newCall(requestBuilder.build());
        // Single-element arrays let the posted lambda hand its result and exception back, since a
        // lambda can only capture effectively final locals.
        final Response[] response = new Response[1];
        // Off the main thread, the call runs directly on the caller's thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                response[0] = call.execute();
            } catch (IOException e) {
                throw new TapNetException(e);
            }
        } else {
            // Android forbids network I/O on the main thread, so the call runs on the request
            // thread while the main thread waits. The wait still blocks the main thread, for up to
            // the call timeout.
            ConditionVariable conditionVariable = new ConditionVariable();
            IOException[] exception = new IOException[1];
            this.requestHandler.post(() -> {
                try {
                    response[0] = call.execute();
                } catch (IOException e) {
                    exception[0] = e;
                }
                conditionVariable.open();
            });
            conditionVariable.block();
            if (exception[0] != null) {
                throw new TapNetException(exception[0]);
            }
        }
        // Any status other than 200 becomes a TapNetException carrying the HTTP code and message.
        // The body is not read in that case, only closed.
        if (response[0].code() != 200) {
            response[0].close();
            throw new TapNetException(response[0].code(), response[0].message());
        }
        try {
            // A null body throws NullPointerException, which is caught here and wrapped like an
            // I/O failure.
            return Objects.requireNonNull(response[0].body()).string();
        } catch (Exception e) {
            throw new TapNetException(e);
        }
    }

    @Override
    public InitResult initialize(String appId, String appKey, UserID userId, DeviceID deviceId) throws TapNetException {
        this.appId = appId;
        this.appKey = appKey;
        // These values are kept for every later request, not just this one.
        this.deviceId = deviceId.value();
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId.value());
        JSONObject result;
        try {
            result = new JSONObject(this.request("sdkAppId", null, params));
        } catch (JSONException e) {
            throw new TapNetException(e);
        }
        try {
            return new InitResult(
                    result.getString("providerId"),
                    result.getString("userId")
            );
        } catch (JSONException e) {
            throw new TapNetException(e);
        }
    }

    @Override
    public UserID transformOpenID(String openId) throws TapNetException {
        Map<String, String> params = new HashMap<>();
        params.put("userId", openId);
        // The response body is taken as-is as the UserID value, with no JSON parsing.
        return new UserID(this.request("room/convertUser", null, params));
    }

    @Override
    public JoinRoomResult acquireRoomToken(UserID userId, RoomID roomId, String authority) throws TapNetException {
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId.value());
        params.put("authBuffer", authority);
        params.put("roomId", roomId.value());
        JSONObject result;
        try {
            // The authority string goes to the server as the authBuffer query parameter; the
            // authBuffer in the response is the token that join Base64-decodes.
            result = new JSONObject(this.request("room/token", null, params));
        } catch (JSONException e) {
            throw new TapNetException(e);
        }
        try {
            return new JoinRoomResult(
                    result.getString("authBuffer"),
                    result.getString("roomId")
            );
        } catch (JSONException e) {
            throw new TapNetException(e);
        }
    }
}
