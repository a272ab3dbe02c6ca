/*
 * Keeps a repeating task on the main looper that polls either the native bridge or the Java GME
 * context every 33 ms. createEnginePollHelper stops any earlier poller before it schedules a new
 * one, and destroyEnginePollHelper removes the pending run. The static instance therefore always
 * matches the one chain that is scheduled.
 */
package com.taptap.taprtc.gme;

import android.os.Handler;
import android.os.Looper;

import com.taptap.taprtc.NativeBridge;
import com.taptap.taprtc.TapRTCEngine;
import com.tencent.TMG.ITMGContext;

/**
 * GME needs Poll called often on the main thread. One poller runs at a time: a new create replaces
 * the running one. In native mode the native engine polls GME, through NativeBridge.poll().
 */
public class EnginePollHelper {

    private static final long POLL_INTERVAL_MS = 33;

    private static EnginePollHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final boolean nativeMode;
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (nativeMode) {
                NativeBridge.poll();
            } else {
                ITMGContext.GetInstance(TapRTCEngine.get().getAndroidContext()).Poll();
            }
            // Reposting itself after each poll makes the loop. Only one run is ever pending, so
            // removing this Runnable stops the chain.
            mainHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    private EnginePollHelper(boolean nativeMode) {
        this.nativeMode = nativeMode;
    }

    public static synchronized void createEnginePollHelper(boolean nativeMode) {
        // Cancelling first keeps two chains from polling at once when create is called twice.
        destroyEnginePollHelper();
        instance = new EnginePollHelper(nativeMode);
        instance.mainHandler.postDelayed(instance.pollTask, POLL_INTERVAL_MS);
    }

    public static synchronized void destroyEnginePollHelper() {
        if (instance != null) {
            // Removing the callbacks before clearing the field matters, since afterwards no
            // reference to the Runnable remains for cancelling it.
            instance.mainHandler.removeCallbacks(instance.pollTask);
            instance = null;
        }
    }
}
