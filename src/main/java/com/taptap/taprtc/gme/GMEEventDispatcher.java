/*
 * Singleton that moves room event handling off the calling thread onto one background looper,
 * started when the class loads.
 */
package com.taptap.taprtc.gme;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.TMG.ITMGContext;

/**
 * Delivers GME events to rooms on a dedicated handler thread.
 */
public class GMEEventDispatcher {

    private final static GMEEventDispatcher instance = new GMEEventDispatcher();

    private final Handler eventHandler;

    private GMEEventDispatcher() {
        HandlerThread eventThread = new HandlerThread("TapRTC Event");
        // The thread has to be started first, because getLooper returns null for a thread that is
        // not alive.
        eventThread.start();
        eventHandler = new Handler(eventThread.getLooper());
    }

    public static GMEEventDispatcher get() {
        return instance;
    }

    public void pushEvent(GMERTCRoom room, ITMGContext.ITMG_MAIN_EVENT_TYPE type, Intent data) {
        // Events run one at a time, in posting order, on that thread after pushEvent returns.
        eventHandler.post(()-> room.OnEvent(type, data));
    }

}
