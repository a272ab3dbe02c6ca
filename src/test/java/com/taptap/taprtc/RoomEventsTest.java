/*
 * Drives a joined room with GME events. User updates become enter, speak and exit callbacks by
 * user id, and disconnect and reconnect events become connection callbacks. Per-user audio and the
 * audio receiver are switched and read back.
 */
package com.taptap.taprtc;

import static com.taptap.taprtc.EngineTestSupport.await;
import static com.taptap.taprtc.EngineTestSupport.gme;
import static com.taptap.taprtc.EngineTestSupport.gmeEvent;
import static com.taptap.taprtc.EngineTestSupport.userUpdate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.taptap.taprtc.EngineTestSupport.RecordingCallback;
import com.tencent.TMG.ITMGContext.ITMG_MAIN_EVENT_TYPE;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomEventsTest {

    @Test
    public void userUpdatesAndConnectionEventsReachTheCallbacks() throws Exception {
        TapRTCEngine engine = EngineTestSupport.initEngine(EngineTestSupport.config("alice"));
        String bob = EngineTestSupport.registerUser("bob");
        String carol = EngineTestSupport.registerUser("carol");
        TapRTCRoom room = engine.acquireRoom(new RoomID("room-1"));
        RecordingCallback callback = new RecordingCallback();
        EngineTestSupport.joinAndAwaitEnter(room, callback);

        // As the expected list shows, event ids 1, 5, 6 and 2 give enter, speak start, speak end
        // and exit, with speak start reporting level 0.
        userUpdate(1, bob, carol);
        userUpdate(5, bob);
        userUpdate(6, bob);
        userUpdate(2, carol);
        await(() -> callback.calls.contains("userExit carol"));
        assertEquals(Arrays.asList("enter", "userEnter bob", "userEnter carol", "speakStart bob 0",
                "speakEnd bob", "userExit carol"), callback.calls);
        // Only bob remains after carol's exit.
        assertEquals(Collections.singletonList(new UserID("bob")), room.getUsers());

        // Result 7001 gives only a disconnect callback and keeps the room; result 10003 ends it
        // with exit and clears the current room.
        gmeEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT, new Intent().putExtra("result", 7001));
        gmeEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_RECONNECT_SUCCESS, new Intent());
        gmeEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT, new Intent().putExtra("result", 10003));
        await(() -> callback.calls.contains("exit"));
        // subList(6, 9) skips the six earlier records: enter, two user enters, speak start, speak
        // end and carol's exit.
        assertEquals(Arrays.asList("disconnect", "reconnected", "exit"), callback.calls.subList(6, 9));
        assertNull(engine.getCurrentRoom());
    }

    @Test
    public void userAudioIsSwitchedByGmeIdAndReceiveAudioReadsBack() throws Exception {
        TapRTCEngine engine = EngineTestSupport.initEngine(EngineTestSupport.config("alice"));
        String bob = EngineTestSupport.registerUser("bob");
        TapRTCRoom room = engine.acquireRoom(new RoomID("room-1"));
        RecordingCallback callback = new RecordingCallback();
        EngineTestSupport.joinAndAwaitEnter(room, callback);
        userUpdate(1, bob);
        await(() -> callback.calls.contains("userEnter bob"));

        assertTrue(room.disableUserAudio(new UserID("bob")));
        // GME's blacklist holds bob's GME open id, not his user id.
        assertEquals(new HashSet<>(Collections.singletonList(bob)), gme().GetAudioCtrl().audioBlackList);
        assertTrue(room.enableUserAudio(new UserID("bob")));
        assertTrue(gme().GetAudioCtrl().audioBlackList.isEmpty());
        // A user who is not in the room gives false.
        assertFalse(room.disableUserAudio(new UserID("nobody")));

        // Turning the receiver off and on both return true, and the getter follows each change.
        assertTrue(room.enableAudioReceiver(false));
        assertFalse(room.isAudioReceiverEnabled());
        assertTrue(room.enableAudioReceiver(true));
        assertTrue(room.isAudioReceiverEnabled());

        room.exit();
        await(() -> callback.calls.contains("exit"));
    }
}
