/*
 * Declares the three blocking backend calls. initialize gives the GME app id and an open id for a
 * user and device; transformOpenID maps an open id back to a UserID; acquireRoomToken gives a
 * token and room id for a user's authority. Each failure surfaces as TapNetException.
 */
package com.taptap.taprtc.net;

import com.taptap.taprtc.DeviceID;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.UserID;

/**
 * Blocking calls to the TapRTC backend.
 */
public interface TapRTCSyncRequest {

    class InitResult {
        public final String appId;
        /**
         * The id GME knows the user by, used in place of the game's own user id.
         */
        public final String openId;

        public InitResult(String appId, String openId) {
            this.appId = appId;
            this.openId = openId;
        }
    }

    class JoinRoomResult {
        public final String token;
        public final String roomId;

        public JoinRoomResult(String token, String roomId) {
            this.token = token;
            this.roomId = roomId;
        }
    }

    InitResult initialize(String appId, String appKey, UserID userId, DeviceID deviceId) throws TapNetException;

    UserID transformOpenID(String openId) throws TapNetException;

    JoinRoomResult acquireRoomToken(UserID userId, RoomID roomId, String authority) throws TapNetException;
}
