/*
 * Runs a whole game session once and prints each step: init, join a room, two users arrive, one
 * user's audio is switched off and on, volumes are set, then exit and destroy. It then makes the
 * three numbered native bridge calls and ends with StorageUtils.
 */
package com.taptap.taprtc;

import static com.taptap.taprtc.EngineTestSupport.await;

import android.content.Context;

import com.taptap.taprtc.EngineTestSupport.RecordingCallback;

import org.cocos2dx.javascript.StorageUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: what a game does with TapRTC, with Robolectric as the Android host and the
 * backend and GME stand-ins in place of the real ones. Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        EngineTestSupport.startBackend();
        Context context = RuntimeEnvironment.getApplication();

        TapRTCEngine engine = TapRTCEngine.get();
        // The engine must be inited before acquireRoom, and rooms come from that same singleton.
        engine.init(RuntimeEnvironment.getApplication(), EngineTestSupport.config("alice"));
        TapRTCRoom room = engine.acquireRoom(new RoomID("lobby"));
        RecordingCallback callback = new RecordingCallback();
        callback.print = true;
        EngineTestSupport.joinAndAwaitEnter(room, callback);
        // Two other players join; GME tells the delegate their GME ids.
        EngineTestSupport.userUpdate(1, EngineTestSupport.registerUser("bob"), EngineTestSupport.registerUser("carol"));
        // carol is listed second, so her enter callback is the last to wait for.
        await(() -> callback.calls.contains("userEnter carol"));
        // Audio is switched by user id; the printed pair shows both results.
        System.out.println("disable bob: " + room.disableUserAudio(new UserID("bob"))
                + ", enable bob: " + room.enableUserAudio(new UserID("bob")));
        System.out.println("users: " + room.getUsers());
        TapRTCAudioDevice device = engine.getAudioDevice();
        device.setMicVolume(60);
        device.setSpeakerVolume(80);
        System.out.println("mic volume: " + device.getMicVolume() + ", speaker volume: " + device.getSpeakerVolume());
        // Exit completes later, so the test waits for the exit callback before calling destroy.
        room.exit();
        await(() -> callback.calls.contains("exit"));
        engine.destroy();

        // Call 1 inits from a JSON string holding the host, app credentials, open id and device
        // id; the reply's content carries the GME open id.
        String init = NativeBridge.invoke(1, "{\"host_url\":\"localhost\",\"app_id\":\"" + EngineTestSupport.APP_ID
                + "\",\"app_key\":\"" + EngineTestSupport.APP_KEY + "\",\"open_id\":\"dave\",\"device_id\":\"d-1\"}");
        System.out.println("native init: " + init);
        String openId = new JSONObject(init).getJSONObject("content").getString("open_id");
        // Call 2 maps that GME open id back to the user id, and call 3 asks for a room token using
        // the user id itself.
        System.out.println("native convert user: " + NativeBridge.invoke(2, "{\"open_id\":\"" + openId + "\"}"));
        System.out.println("native room auth: "
                + NativeBridge.invoke(3, "{\"open_id\":\"dave\",\"room_id\":\"lobby\",\"authority\":\"player\"}"));

        // StorageUtils is inited with the context before merit is added under key 7 and read back.
        StorageUtils storage = StorageUtils.getInstance();
        storage.init(context);
        storage.addMerit(context, 7);
        System.out.println("club 7 merit: " + storage.getMeritMap().get(7) + ", uid: " + storage.getUid(context));
    }
}
