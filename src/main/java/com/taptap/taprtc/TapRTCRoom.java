/*
 * Abstract base for a voice room bound to one RoomID and the sync-request client. It keeps a
 * two-way cache between raw id strings and UserID values, filled by lookups through the sync
 * request. It also keeps the listeners that subclasses notify through foreachCallback, which
 * delivers on the main thread. Subclasses supply join, exit, per-user audio, the user list and
 * receiver control.
 */
package com.taptap.taprtc;

import android.os.Handler;
import android.os.Looper;

import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TapRTCRoom {

    protected RoomID roomId;
    protected TapRTCSyncRequest rtcSyncRequest;

    /**
     * queryOpenId(String) fills this together with guestIdCache, so each entry here has its
     * reverse entry there.
     */
    protected final Map<String, UserID> openIdCache = new ConcurrentHashMap<>();
    protected final Map<UserID, String> guestIdCache = new ConcurrentHashMap<>();
    /**
     * Being copy-on-write, the list can take a register or remove during a notification without
     * disturbing that loop, which walks the snapshot taken when it began.
     */
    protected final List<Callback> callbacks = new CopyOnWriteArrayList<>();

    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    public TapRTCRoom(RoomID roomId, TapRTCSyncRequest rtcSyncRequest) {
        this.roomId = roomId;
        this.rtcSyncRequest = rtcSyncRequest;
    }

    public interface Callback {

        void onEnterSuccess();

        void onEnterFailure(String reason);

        void onReConnected();

        void onDisconnect();

        void onExit();

        void onUserEnter(UserID userId);

        void onUserExit(UserID userId);

        void onUserSpeakStart(UserID userId, int level);

        void onUserSpeakEnd(UserID userId);
    }

    public TapRTCRangeAudioCtrl rangeAudioCtrl() {
        throw new RuntimeException("UnImplement!");
    }

    public void registerCallback(Callback callback) {
        this.callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        this.callbacks.remove(callback);
    }

    /**
     * It posts one task to the main looper that walks every registered callback, so callers on any
     * thread return at once and listeners run later, in registration order.
     */
    protected void foreachCallback(ForeachCallback foreachCallback) {
        mainHandler.post(() -> {
            for (Callback callback : callbacks) {
                foreachCallback.each(callback);
            }
        });
    }

    @FunctionalInterface
    public interface ForeachCallback {
        void each(Callback callback);
    }

    /**
     * A cache hit returns with no network call; otherwise transformOpenID runs and the pair is
     * cached both ways. On TapNetException nothing is cached and null comes back, so the next call
     * tries again.
     */
    protected UserID queryOpenId(String id) {
        UserID res = openIdCache.get(id);

        if (res != null) {
            return res;
        }

        try {
            UserID userID = rtcSyncRequest.transformOpenID(id);
            openIdCache.put(id, userID);
            guestIdCache.put(userID, id);
            res = userID;
        } catch (TapNetException e) {
            // lookup failed, res stays null
        }

        return res;
    }

    /**
     * This is a reverse lookup only; it returns null for any UserID not resolved earlier by the
     * String overload, and makes no network call.
     */
    protected String queryOpenId(UserID id) {
        return guestIdCache.get(id);
    }

    public abstract void join(Authority authority) throws TapRTCException;

    public abstract void exit();

    public abstract boolean enableUserAudio(UserID userId);

    public abstract boolean disableUserAudio(UserID userId);

    public abstract List<UserID> getUsers();

    public abstract boolean enableAudioReceiver(boolean enable);

    public abstract boolean isAudioReceiverEnabled();
}
