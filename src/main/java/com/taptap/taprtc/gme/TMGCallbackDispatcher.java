/*
 * Fans each GME event out, through one shared delegate instance, to a set of registered listeners.
 */
package com.taptap.taprtc.gme;

import android.content.Intent;

import com.tencent.TMG.ITMGContext;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The one GME delegate. It passes each GME event to every registered sub-dispatcher; a set, so a
 * dispatcher registered twice still gets each event once.
 */
public class TMGCallbackDispatcher extends ITMGContext.ITMGDelegate {

    private final static TMGCallbackDispatcher instance = new TMGCallbackDispatcher();

    /**
     * The copy-on-write set lets a listener register or unregister during dispatch without
     * breaking the loop. The loop walks a snapshot, so such a change takes effect from the next
     * event.
     */
    private final Set<TMGDispatcherBase> subDispatchers = new CopyOnWriteArraySet<>();

    private TMGCallbackDispatcher() {
    }

    public static TMGCallbackDispatcher getInstance() {
        return instance;
    }

    public void registerSubDispatcher(TMGDispatcherBase dispatcher) {
        subDispatchers.add(dispatcher);
    }

    public void unregisterSubDispatcher(TMGDispatcherBase dispatcher) {
        subDispatchers.remove(dispatcher);
    }

    @Override
    public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE type, Intent data) {
        // Listeners run in registration order on the thread that calls OnEvent; one that throws
        // stops delivery to those after it.
        for (TMGDispatcherBase dispatcher : subDispatchers) {
            dispatcher.OnEvent(type, data);
        }
    }
}
