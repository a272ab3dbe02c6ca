/*
 * Checks range audio on a room from acquireRangeAudioRoom. A plain room has no controls, and join
 * needs a team first. Each setter reaches the GME room, including positions with and without
 * orientation and the spatializer model file.
 */
package com.taptap.taprtc;

import static com.taptap.taprtc.EngineTestSupport.gme;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.taptap.taprtc.EngineTestSupport.RecordingCallback;
import com.taptap.taprtc.TapRTCRangeAudioCtrl.Axis;
import com.taptap.taprtc.TapRTCRangeAudioCtrl.Forward;
import com.taptap.taprtc.TapRTCRangeAudioCtrl.Position;
import com.taptap.taprtc.TapRTCRangeAudioCtrl.RangeAudioMode;
import com.tencent.TMG.ITMGContext;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RangeAudioRoomTest {

    @Test
    public void onlyARangeRoomHasRangeAudioAndItNeedsATeam() throws Exception {
        TapRTCEngine engine = EngineTestSupport.initEngine(EngineTestSupport.config("alice"));
        // rangeAudioCtrl throws on a room from acquireRoom.
        assertThrows(RuntimeException.class, () -> engine.acquireRoom(new RoomID("plain")).rangeAudioCtrl());
        TapRTCRoom room = engine.acquireRangeAudioRoom(new RoomID("field"));
        TapRTCRangeAudioCtrl ctrl = room.rangeAudioCtrl();
        // Join fails before any team is set, with this message.
        assertEquals("You must set team_id before enter team room!",
                assertThrows(TapRTCException.class, () -> room.join(new Authority("player"))).getMessage());
        // The team reaches GME at once, before join.
        assertTrue(ctrl.setRangeAudioTeam(new TeamID(7)));
        assertEquals(7, gme().teamId);
        RecordingCallback callback = new RecordingCallback();
        EngineTestSupport.joinAndAwaitEnter(room, callback);

        assertTrue(ctrl.setRangeAudioMode(RangeAudioMode.WORLD));
        assertEquals(ITMGContext.ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_WORLD, gme().rangeAudioMode);
        assertEquals(RangeAudioMode.WORLD, ctrl.getRangeAudioMode());
        assertTrue(ctrl.updateAudioReceiverRange(50));
        assertEquals(50, gme().GetRoom().audioRecvRange);
        // With the spatializer off, a null forward is accepted and GME gets all-zero axes.
        assertTrue(ctrl.updateSelfPosition(new Position(1, 2, 3), null));
        assertArrayEquals(new int[]{1, 2, 3}, gme().GetRoom().selfPosition);
        assertArrayEquals(new float[3], gme().GetRoom().axisUp, 0);

        assertTrue(ctrl.enableSpatializer(true, false));
        // Enabling the spatializer writes a model file into the app's files directory.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "taprtc_gme_spatializer_v1.model").isFile());
        assertTrue(ctrl.isEnableSpatializer());
        // With the spatializer on, a null forward throws; a full Forward passes its up axis
        // through to GME.
        assertThrows(RuntimeException.class, () -> ctrl.updateSelfPosition(new Position(1, 2, 3), null));
        Axis up = new Axis(0, 0, 1);
        assertTrue(ctrl.updateSelfPosition(new Position(4, 5, 6), new Forward(new Axis(1, 0, 0), new Axis(0, 1, 0), up)));
        assertArrayEquals(up.toArray(), gme().GetRoom().axisUp, 0);

        room.exit();
        EngineTestSupport.await(() -> callback.calls.contains("exit"));
    }
}
