/*
 * The callback type for listeners added to TMGCallbackDispatcher, called with each GME event type
 * and its data.
 */
package com.taptap.taprtc.gme;

import android.content.Intent;

import com.tencent.TMG.ITMGContext;

/**
 * Receives GME events from TMGCallbackDispatcher.
 */
public interface TMGDispatcherBase {

    void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE type, Intent data);
}
