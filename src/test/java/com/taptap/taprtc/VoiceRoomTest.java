/*
 * Robolectric tests of a TapRTC voice room's join and exit. Each test inits the engine through
 * EngineTestSupport, acquires a room by RoomID and joins with an Authority. It then checks the
 * engine's current room, the values recorded by gme() and the events a RecordingCallback receives.
 */
package com.taptap.taprtc;

import static com.taptap.taprtc.EngineTestSupport.await;
import static com.taptap.taprtc.EngineTestSupport.gme;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.taptap.taprtc.EngineTestSupport.RecordingCallback;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceRoomTest {

    @Test
    public void joinEntersRefusesASecondJoinAndExitLeaves() throws Exception {
        Config config = EngineTestSupport.config("alice");
        config.profile = Config.Profile.HIGH;
        EngineTestSupport.initEngine(config);
        // A second init registers the engine with GME's delegate again; events still come once.
        TapRTCEngine engine = EngineTestSupport.initEngine(config);
        TapRTCRoom room = engine.acquireRoom(new RoomID("room-1"));
        RecordingCallback callback = new RecordingCallback();

        EngineTestSupport.joinAndAwaitEnter(room, callback);
        assertSame(room, engine.getCurrentRoom());
        assertEquals("room-1", gme().roomId);
        // The HIGH profile set on the config above is expected to reach GME as room type 3.
        assertEquals(3, gme().roomType);
        TapRTCRoom second = engine.acquireRoom(new RoomID("room-2"));
        // While room-1 is current, joining any other room throws at once with
        // CODE_ALREADY_IN_ROOM, before any callback.
        TapRTCException refused = assertThrows(TapRTCException.class, () -> second.join(new Authority("player")));
        assertEquals(TapRTCException.CODE_ALREADY_IN_ROOM, refused.getCode());

        room.exit();
        // Exit reports back through the callback later, so wait until "exit" is recorded before
        // checking that the current room is cleared.
        await(() -> callback.calls.contains("exit"));
        assertNull(engine.getCurrentRoom());
        // Exactly one enter and one exit arrive, although the engine was initialised twice.
        assertEquals(Arrays.asList("enter", "exit"), callback.calls);
    }

    @Test
    public void joinFailsWhenTheBackendGivesNoToken() throws Exception {
        TapRTCEngine engine = EngineTestSupport.initEngine(EngineTestSupport.config("alice"));
        TapRTCRoom room = engine.acquireRoom(new RoomID("room-1"));
        // An empty authority gets no token, so join throws synchronously with this message and no
        // room becomes current.
        assertEquals("Get AccessToken failure!",
                assertThrows(TapRTCException.class, () -> room.join(new Authority(""))).getMessage());
        assertNull(engine.getCurrentRoom());
    }
}
