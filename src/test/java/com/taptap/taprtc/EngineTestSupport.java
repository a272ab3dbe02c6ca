/*
 * Shared helpers for the engine tests. They start the backend stub once per JVM, build a valid
 * config, init the TapRTCEngine singleton, register more users, feed GME events through the
 * dispatcher, and run the main looper until a condition holds. RecordingCallback turns each room
 * callback into a string, so tests can compare whole sequences.
 */
package com.taptap.taprtc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.taptap.taprtc.backend.RTCBackendStub;
import com.taptap.taprtc.gme.TMGCallbackDispatcher;
import com.taptap.taprtc.net.TapRTCSyncRequestImpl;
import com.tencent.TMG.ITMGContext;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in once a JVM and inits the engine as a game does.
 */
class EngineTestSupport {
    static final String APP_ID = "test-app";
    static final String APP_KEY = "test-key";
    static final String GME_APP_ID = "1400000001";

    /**
     * Static and set once, so every test class in the JVM shares one backend and the users
     * registered with it.
     */
    private static RTCBackendStub backend;

    /**
     * The lock together with the null check means concurrent first calls start only one backend.
     */
    static synchronized void startBackend() throws Exception {
        if (backend == null) {
            backend = RTCBackendStub.start(APP_ID, APP_KEY, GME_APP_ID);
        }
    }

    static Config config(String userId) {
        Config config = new Config();
        // localhost is where the stub listens. Each call returns a fresh object, so a test can
        // spoil one field without touching other tests.
        config.serverUrl = "localhost";
        config.appId = APP_ID;
        config.appKey = APP_KEY;
        config.userId = new UserID(userId);
        // Every config shares device-1, while registerUser gives each user a device of its own.
        config.deviceId = new DeviceID("device-1");
        return config;
    }

    static TapRTCEngine initEngine(Config config) throws Exception {
        startBackend();
        // Init runs on the shared singleton, so each test re-inits the same engine object.
        TapRTCEngine.get().init(RuntimeEnvironment.getApplication(), config);
        return TapRTCEngine.get();
    }

    /** Registers a user at the backend, as that user's own game would, and gives its GME open id. */
    static String registerUser(String userId) throws Exception {
        // Uses its own request object, apart from the engine's, with device- plus the user id as
        // the device.
        return new TapRTCSyncRequestImpl("localhost")
                .initialize(APP_ID, APP_KEY, new UserID(userId), new DeviceID("device-" + userId)).openId;
    }

    static ITMGContext gme() {
        return ITMGContext.GetInstance(RuntimeEnvironment.getApplication());
    }

    /** Hands GME's delegate an event, as GME does while polled. */
    static void gmeEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE type, Intent data) {
        // Delivery happens at once on the test thread; tests still await afterwards, because
        // callbacks run on the main looper.
        TMGCallbackDispatcher.getInstance().OnEvent(type, data);
    }

    static void userUpdate(int eventId, String... openIds) {
        // Builds a user update the way GME does: event_id chooses the kind, and user_list holds
        // GME open ids.
        gmeEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE,
                new Intent().putExtra("event_id", eventId).putExtra("user_list", openIds));
    }

    static void joinAndAwaitEnter(TapRTCRoom room, RecordingCallback callback) throws Exception {
        room.registerCallback(callback);
        // Passes the authority "player", then waits until onEnterSuccess is recorded, for at most
        // five seconds.
        room.join(new Authority("player"));
        await(() -> callback.calls.contains("enter"));
    }

    /** Runs the main looper, where GME is polled and callbacks run, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The five-second deadline uses wall-clock time; the condition is tested first, so one
        // that already holds returns at once.
        long deadline = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Each turn advances the looper 33 ms, one poll period, and the short real sleep lets
            // work on other threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(5);
        }
    }

    /** Records each callback, and prints it too when print is set. */
    static class RecordingCallback implements TapRTCRoom.Callback {
        /**
         * A thread-safe list, so the test thread can read it while records are added from
         * elsewhere.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        boolean print;

        private void record(String call) {
            calls.add(call);
            if (print) {
                System.out.println("callback: " + call);
            }
        }

        @Override
        public void onEnterSuccess() {
            record("enter");
        }

        @Override
        public void onEnterFailure(String reason) {
            record("enterFailure " + reason);
        }

        @Override
        public void onReConnected() {
            record("reconnected");
        }

        @Override
        public void onDisconnect() {
            record("disconnect");
        }

        @Override
        public void onExit() {
            record("exit");
        }

        @Override
        public void onUserEnter(UserID userId) {
            // Expected strings such as "userEnter bob" depend on how UserID prints.
            record("userEnter " + userId);
        }

        @Override
        public void onUserExit(UserID userId) {
            record("userExit " + userId);
        }

        @Override
        public void onUserSpeakStart(UserID userId, int level) {
            // level is recorded too, so tests can check the level reported at speak start.
            record("speakStart " + userId + " " + level);
        }

        @Override
        public void onUserSpeakEnd(UserID userId) {
            record("speakEnd " + userId);
        }
    }
}
