/*
 * Base engine API holding the app context, config, audio device and the sync-request client that
 * rooms share. get() returns the one GMERTCEngine built at class load, so callers reach its
 * overrides; in this base class, room, pause, resume and destroy calls throw RuntimeException.
 * Subclasses call super.init first to get validation and the rtcSyncRequest.
 */
package com.taptap.taprtc;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.taptap.taprtc.gme.GMERTCEngine;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.taptap.taprtc.net.TapRTCSyncRequestImpl;

public class TapRTCEngine {

    /**
     * This is an eager singleton of the subclass, so loading this class also loads GMERTCEngine.
     */
    private final static TapRTCEngine instance = new GMERTCEngine();

    protected Application application;
    protected Config config;
    protected TapRTCAudioDevice audioDevice;
    protected TapRTCSyncRequest rtcSyncRequest;

    public static TapRTCEngine get() {
        return instance;
    }

    /**
     * Checks run in order and stop at the first failure with CODE_INVALID_ARGS. application and
     * config are assigned before the checks, so a failed init leaves them set but rtcSyncRequest
     * unchanged. Example: serverUrl "" throws "null server url!" before appId is looked at.
     */
    public void init(Application application, Config config) throws TapRTCException {
        this.application = application;
        this.config = config;

        if (TextUtils.isEmpty(config.serverUrl)) {
            throw new TapRTCException(TapRTCException.CODE_INVALID_ARGS, "null server url!");
        }

        if (TextUtils.isEmpty(config.appId)) {
            throw new TapRTCException(TapRTCException.CODE_INVALID_ARGS, "null app id!");
        }

        if (TextUtils.isEmpty(config.appKey)) {
            throw new TapRTCException(TapRTCException.CODE_INVALID_ARGS, "null app key!");
        }

        if (config.userId == null) {
            throw new TapRTCException(TapRTCException.CODE_INVALID_ARGS, "null openId!");
        }
        // This rejects an empty open id even though the UserID object itself exists.
        config.userId.validate();

        if (config.deviceId == null || TextUtils.isEmpty(config.deviceId.value())) {
            throw new TapRTCException(TapRTCException.CODE_INVALID_ARGS, "null deviceId!");
        }

        // It is created only after every check passes; no network call happens here.
        rtcSyncRequest = new TapRTCSyncRequestImpl(config.serverUrl);
    }

    public void destroy() {
        throw new RuntimeException("Stub");
    }

    /**
     * Nothing in this class assigns audioDevice, so this throws until a subclass init sets it.
     */
    public TapRTCAudioDevice getAudioDevice() {
        if (audioDevice == null) {
            throw new RuntimeException("Please init first!");
        }

        return audioDevice;
    }

    public TapRTCRoom acquireRoom(RoomID roomId) {
        throw new RuntimeException("UnImplement");
    }

    public TapRTCRoom acquireRangeAudioRoom(RoomID roomID) {
        throw new RuntimeException("UnImplement");
    }

    public TapRTCRoom getCurrentRoom() {
        throw new RuntimeException("UnImplement");
    }

    public void releaseRoom(TapRTCRoom room) {
        throw new RuntimeException("UnImplement");
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Call to pause all operations with TapRTC SDK.
     *
     * @return execute result.
     */
    public boolean pause() {
        throw new RuntimeException("UnImplement");
    }

    /**
     * Call to resume all operations with TapRTC SDK.
     *
     * @return execute result.
     */
    public boolean resume() {
        throw new RuntimeException("UnImplement");
    }

    /**
     * Returns null before init.
     */
    public Context getAndroidContext() {
        return application;
    }
}
