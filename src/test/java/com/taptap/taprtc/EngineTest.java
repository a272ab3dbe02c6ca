/*
 * Robolectric tests of the engine lifecycle, run against the local backend stub from
 * EngineTestSupport and the GME context. They cover the init argument checks, the ids init passes
 * to GME, a refused app, the audio device settings, pause and resume, and destroy followed by a
 * fresh init.
 */
package com.taptap.taprtc;

import static com.taptap.taprtc.EngineTestSupport.gme;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.taptap.taprtc.EngineTestSupport.RecordingCallback;
import com.taptap.taprtc.gme.GMERTCEngine;
import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequestImpl;
import com.tencent.TMG.ITMGContext.ITMG_MAIN_EVENT_TYPE;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Test
    public void initChecksTheConfigInOrderBeforeAnyNetworkCall() {
        // Any engine call before init throws; this is checked on a new GMERTCEngine that was never
        // inited.
        assertEquals("Please init first!",
                assertThrows(RuntimeException.class, () -> new GMERTCEngine().getAudioDevice()).getMessage());
        // Every field starts bad and is mended after its check, so each check speaks in turn.
        Config config = new Config();
        // The ids start empty, and serverUrl, appId and appKey start null, so every field fails at
        // first.
        config.userId = new UserID("");
        config.deviceId = new DeviceID("");
        assertInvalid(config, "null server url!");
        // This host name never resolves, so if init went past its checks the failure would be a
        // network one, with a different code.
        config.serverUrl = "unreachable.invalid";
        assertInvalid(config, "null app id!");
        config.appId = EngineTestSupport.APP_ID;
        assertInvalid(config, "null app key!");
        config.appKey = EngineTestSupport.APP_KEY;
        // An empty user id gives "null open id!"; the null one set next gives "null openId!", so
        // the two cases are told apart.
        assertInvalid(config, "null open id!");
        config.userId = null;
        assertInvalid(config, "null openId!");
        config.userId = new UserID("alice");
        // The empty device id is now the only bad field left.
        assertInvalid(config, "null deviceId!");
    }

    /**
     * Checks both the invalid-args code and the exact message, so a check that fires for the wrong
     * field fails the test.
     */
    private static void assertInvalid(Config config, String message) {
        TapRTCException e = assertThrows(TapRTCException.class,
                () -> TapRTCEngine.get().init(RuntimeEnvironment.getApplication(), config));
        assertEquals(TapRTCException.CODE_INVALID_ARGS, e.getCode());
        assertEquals(message, e.getMessage());
    }

    @Test
    public void initRegistersTheUserAndInitsGmeWithTheBackendIds() throws Exception {
        // Init registers alice at the backend and inits GME with the ids the backend returns.
        EngineTestSupport.initEngine(EngineTestSupport.config("alice"));

        assertEquals(EngineTestSupport.GME_APP_ID, gme().appId);
        // registerUser registers alice again directly, so this holds only if the backend gives a
        // user the same open id each time.
        assertEquals(EngineTestSupport.registerUser("alice"), gme().openId);
    }

    @Test
    public void initFailsWhenTheBackendRefusesTheApp() throws Exception {
        Config config = EngineTestSupport.config("alice");
        // The backend refuses this key, and init wraps the network failure as its cause.
        config.appKey = "wrong-key";
        TapRTCException e = assertThrows(TapRTCException.class, () -> EngineTestSupport.initEngine(config));
        assertEquals("Init failure!", e.getMessage());
        assertTrue(e.getCause() instanceof TapNetException);
        // The refused reply is closed, so its connection goes back to the pool.
        Field client = TapRTCSyncRequestImpl.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        assertEquals(1, ((OkHttpClient) client.get(TapRTCEngine.get().rtcSyncRequest)).connectionPool().idleConnectionCount());
    }

    @Test
    public void audioDeviceSettingsReadBackWithVolumesScaled() throws Exception {
        TapRTCAudioDevice device = EngineTestSupport.initEngine(EngineTestSupport.config("alice")).getAudioDevice();

        assertTrue(device.enableMic(true));
        assertTrue(device.isMicEnable());
        // The engine doubles volumes into GME's scale: 40 becomes 80 in GME, and reading back
        // halves it to 40 again.
        device.setMicVolume(40);
        assertEquals(80, gme().GetAudioCtrl().micVolume);
        assertEquals(40, device.getMicVolume());
        assertTrue(device.enableAudioPlay(true));
        assertTrue(device.isAudioPlayEnabled());
        // Turning the speaker off also returns true, and the getter then reads false.
        assertTrue(device.enableSpeaker(false));
        assertFalse(device.isSpeakerEnabled());
        assertTrue(device.enableLoopback(true));
        assertTrue(device.isLoopbackEnabled());
        // 100, the top of the range, becomes 200 in GME.
        assertTrue(device.setSpeakerVolume(100));
        assertEquals(200, gme().GetAudioCtrl().speakerVolume);
        assertEquals(100, device.getSpeakerVolume());
    }

    @Test
    public void pauseAndResume() throws Exception {
        TapRTCEngine engine = EngineTestSupport.initEngine(EngineTestSupport.config("alice"));

        // Both calls return true and flip GME's paused flag, which is checked on the GME context
        // itself.
        assertTrue(engine.pause());
        assertTrue(gme().paused);
        assertTrue(engine.resume());
        assertFalse(gme().paused);
    }

    @Test
    public void destroyStopsPollingAndEventsAndUninitsGme() throws Exception {
        TapRTCEngine engine = EngineTestSupport.initEngine(EngineTestSupport.config("alice"));
        RecordingCallback callback = new RecordingCallback();
        EngineTestSupport.joinAndAwaitEnter(engine.acquireRoom(new RoomID("room-1")), callback);

        engine.destroy();
        // An event sent after destroy must not reach the room's callback, so the dispatcher must
        // already have dropped the room's listener.
        EngineTestSupport.gmeEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_RECONNECT_SUCCESS, new Intent());
        // Running the looper for 100 ms, then sleeping and idling again, gives any delayed or
        // cross-thread work the chance to show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("enter"), callback.calls);
        // With no task left on the main looper, the 33 ms poll chain has been cancelled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // A null GME app id shows GME was uninitialised.
        assertNull(gme().appId);
        // pause fails after destroy, and no room remains current.
        assertFalse(engine.pause());
        assertNull(engine.getCurrentRoom());

        // A second init on the same singleton must work, and exiting the new room must clear the
        // current room again.
        EngineTestSupport.initEngine(EngineTestSupport.config("alice"));
        TapRTCRoom room = engine.acquireRoom(new RoomID("room-2"));
        EngineTestSupport.joinAndAwaitEnter(room, new RecordingCallback());
        room.exit();
        EngineTestSupport.await(() -> engine.getCurrentRoom() == null);
    }
}
