/*
 * GME-backed engine that TapRTCEngine.get() returns. init validates the config, fetches the app
 * and open ids from the server, initialises the GME context and registers with the callback
 * dispatcher. GME events then reach OnEvent, which forwards them to the current room on the event
 * thread. acquireRoom builds each room fresh, sharing this engine's context, sync request and
 * config.
 */
package com.taptap.taprtc.gme;

import android.app.Application;
import android.content.Intent;

import com.taptap.taprtc.Config;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCException;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.tencent.TMG.ITMGContext;

public class GMERTCEngine extends TapRTCEngine implements TMGDispatcherBase {

    ITMGContext tmgContext;
    /**
     * Volatile so getCurrentRoom sees updates without locking, while writes and OnEvent hold the
     * same lock.
     */
    volatile GMERTCRoom currentRoom;

    @Override
    public void init(Application application, Config config) throws TapRTCException {
        super.init(application, config);

        TapRTCSyncRequest.InitResult initResult;
        try {
            // A network failure is wrapped with CODE_UNKNOWN, and in that case GME is not touched.
            initResult = rtcSyncRequest.initialize(config.appId, config.appKey, config.userId, config.deviceId);
        } catch (TapNetException e) {
            throw new TapRTCException("Init failure!", e);
        }

        tmgContext = ITMGContext.GetInstance(application);
        tmgContext.SetTMGDelegate(TMGCallbackDispatcher.getInstance());
        tmgContext.Uninit();
        // Init uses the ids that the server returned, not the config values.
        int ret = tmgContext.Init(initResult.appId, initResult.openId);
        // 7015 is accepted alongside success
        if (ret != 0 && ret != 7015) {
            GMEErrorHelper.checkGMEError(ret);
        }

        EnginePollHelper.createEnginePollHelper(false);

        TMGCallbackDispatcher.getInstance().registerSubDispatcher(this);

        // This is created last, so after a failed init getAudioDevice still throws.
        audioDevice = new GMEAudioDevice(tmgContext);
    }

    @Override
    public void destroy() {
        // Polling stops and this engine unregisters before Uninit, so no callback reaches it after
        // teardown. No exit event comes after that, so the current room is cleared here.
        EnginePollHelper.destroyEnginePollHelper();
        TMGCallbackDispatcher.getInstance().unregisterSubDispatcher(this);
        setCurrentRoom(null);

        tmgContext.Uninit();
    }

    @Override
    public TapRTCRoom acquireRoom(RoomID roomId) {
        roomId.validate();
        // Each call builds a new room, and nothing here records it as current.
        return new GMERTCRoom(tmgContext, rtcSyncRequest, config, roomId, false);
    }

    @Override
    public TapRTCRoom acquireRangeAudioRoom(RoomID roomID) {
        roomID.validate();
        return new GMERTCRoom(tmgContext, rtcSyncRequest, config, roomID, true);
    }

    @Override
    public void releaseRoom(TapRTCRoom room) {
        // nothing to do
    }

    @Override
    public synchronized void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE eventType, Intent data) {
        // With the lock held, no event can be pushed to a room once setCurrentRoom(null) has
        // returned; when there is no current room, the event is dropped.
        if (currentRoom != null) {
            GMEEventDispatcher.get().pushEvent(currentRoom, eventType, data);
        }
    }

    public synchronized void setCurrentRoom(GMERTCRoom room) {
        currentRoom = room;
    }

    @Override
    public GMERTCRoom getCurrentRoom() {
        return currentRoom;
    }

    @Override
    public boolean pause() {
        // This needs init first, since tmgContext is null until then.
        return tmgContext.Pause() == 0;
    }

    @Override
    public boolean resume() {
        return tmgContext.Resume() == 0;
    }

}
