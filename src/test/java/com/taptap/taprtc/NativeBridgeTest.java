/*
 * Tests NativeBridge's numbered entry points against the backend stub: init, user conversion, room
 * auth and a main-thread push. It also tests the activity setup that starts polling in native
 * mode. Each test begins with a successful init for alice, and the other tests reuse her GME open
 * id.
 */
package com.taptap.taprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tencent.av.wrapper.GMEJavaInstance;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

    /**
     * Command codes that NativeBridge.invoke switches on; the last test shows that an unknown code
     * gets a null reply.
     */
    private static final int INIT = 1;
    private static final int CONVERT_USER = 2;
    private static final int ACQUIRE_AUTH = 3;
    private static final int PUSH_IN_MAIN_THREAD = 4;

    private String openId;

    @Before
    public void initBackend() throws Exception {
        EngineTestSupport.startBackend();
        // Replies are JSON with a code and a content object, and code 0 marks success.
        JSONObject reply = new JSONObject(NativeBridge.invoke(INIT, params("alice").toString()));
        assertEquals(0, reply.getInt("code"));
        assertEquals(EngineTestSupport.GME_APP_ID, reply.getJSONObject("content").getString("app_id"));
        openId = reply.getJSONObject("content").getString("open_id");
    }

    private static JSONObject params(String openId) throws Exception {
        return new JSONObject().put("host_url", "localhost").put("app_id", EngineTestSupport.APP_ID)
                .put("app_key", EngineTestSupport.APP_KEY).put("open_id", openId).put("device_id", "device-1");
    }

    @Test
    public void initSetsUpGmeAndPollsInNativeMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        NativeBridge.init(activity);

        // init hands the activity to GME's Java wrapper.
        assertSame(activity, GMEJavaInstance.activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A task still scheduled after 100 ms shows the poll chain keeps reposting itself.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void initGivesTheBackendIdsAndRejectsBadParams() throws Exception {
        // The bridge and a direct registration give the same user the same open id.
        assertEquals(openId, EngineTestSupport.registerUser("alice"));

        JSONObject missingKey = params("alice");
        missingKey.remove("device_id");
        JSONObject reply = new JSONObject(NativeBridge.invoke(INIT, missingKey.toString()));
        // A missing field and malformed JSON both give code -3, and the message names the missing
        // key.
        assertEquals(-3, reply.getInt("code"));
        assertTrue(reply.getString("message").contains("device_id"));
        assertEquals(-3, new JSONObject(NativeBridge.invoke(INIT, "{not json")).getInt("code"));
    }

    @Test
    public void convertUserGivesTheUserIdOfAnOpenId() throws Exception {
        JSONObject reply = new JSONObject(NativeBridge.invoke(CONVERT_USER, "{\"open_id\":\"" + openId + "\"}"));
        // The converted user id comes back under the key open_id.
        assertEquals("alice", reply.getJSONObject("content").getString("open_id"));

        // An open id the backend never issued gives -3.
        assertEquals(-3, new JSONObject(NativeBridge.invoke(CONVERT_USER, "{\"open_id\":\"1\"}")).getInt("code"));
    }

    @Test
    public void acquireAuthGivesTheRoomToken() throws Exception {
        String params = "{\"open_id\":\"alice\",\"room_id\":\"room-1\",\"authority\":\"player\"}";
        // Room auth takes the user id, not the GME open id, and returns the room id and a
        // non-empty token under authority.
        JSONObject content = new JSONObject(NativeBridge.invoke(ACQUIRE_AUTH, params)).getJSONObject("content");

        assertEquals("room-1", content.getString("room_id"));
        assertFalse(content.getString("authority").isEmpty());
    }

    @Test
    public void pushRunsTheTickOnTheMainThreadLater() {
        // A push returns an empty string at once and leaves work queued on the main looper, which
        // a single idle drains.
        assertEquals("", NativeBridge.invoke(PUSH_IN_MAIN_THREAD, null));
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        assertNull(NativeBridge.invoke(99, "{}"));
    }
}
