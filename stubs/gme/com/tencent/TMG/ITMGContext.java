/*
 * Stand-in for the GME SDK's ITMGContext. GME is a device and cloud voice service that no registry
 * serves; this plain stand-in has only the members TapRTC calls. It keeps the state that its
 * setters set, in public fields, and queues room events that Poll hands to the delegate, as GME
 * does. Ints are GME result codes: 0 is success.
 */
package com.tencent.TMG;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

public class ITMGContext {

    public enum ITMG_MAIN_EVENT_TYPE {
        ITMG_MAIN_EVENT_TYPE_ENTER_ROOM,
        ITMG_MAIN_EVENT_TYPE_EXIT_ROOM,
        ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT,
        ITMG_MAIN_EVENT_TYPE_RECONNECT_SUCCESS,
        ITMG_MAIN_EVNET_TYPE_USER_UPDATE
    }

    public enum ITMG_RANGE_AUDIO_MODE {
        ITMG_RANGE_AUDIO_MODE_WORLD,
        ITMG_RANGE_AUDIO_MODE_TEAM
    }

    public static abstract class ITMGDelegate {
        public abstract void OnEvent(ITMG_MAIN_EVENT_TYPE type, Intent data);
    }

    private static final int ERR_INVALID_ARGS = 1004;
    private static final int ERR_NOT_INIT = 1101;

    private static ITMGContext instance;

    private final Queue<Map.Entry<ITMG_MAIN_EVENT_TYPE, Intent>> events = new ConcurrentLinkedQueue<>();
    private final ITMGAudioCtrl audioCtrl = new ITMGAudioCtrl();
    private final ITMGRoom room = new ITMGRoom();
    private ITMGDelegate delegate;

    public String appId;
    public String openId;
    public boolean paused;
    public String roomId;
    public int roomType;
    public ITMG_RANGE_AUDIO_MODE rangeAudioMode;
    public int teamId;

    public static synchronized ITMGContext GetInstance(Context context) {
        if (instance == null) {
            instance = new ITMGContext();
        }
        return instance;
    }

    public void SetTMGDelegate(ITMGDelegate delegate) {
        this.delegate = delegate;
    }

    public int Init(String appId, String openId) {
        this.appId = appId;
        this.openId = openId;
        return 0;
    }

    public int Uninit() {
        appId = null;
        openId = null;
        roomId = null;
        events.clear();
        return 0;
    }

    public void Poll() {
        Map.Entry<ITMG_MAIN_EVENT_TYPE, Intent> event;
        while ((event = events.poll()) != null) {
            if (delegate != null) {
                delegate.OnEvent(event.getKey(), event.getValue());
            }
        }
    }

    public int Pause() {
        return setPaused(true);
    }

    public int Resume() {
        return setPaused(false);
    }

    private int setPaused(boolean paused) {
        if (appId == null) {
            return ERR_NOT_INIT;
        }
        this.paused = paused;
        return 0;
    }

    public int EnterRoom(String roomId, int roomType, byte[] authBuffer) {
        if (appId == null) {
            return ERR_NOT_INIT;
        }
        if (authBuffer == null || authBuffer.length == 0) {
            return ERR_INVALID_ARGS;
        }
        this.roomId = roomId;
        this.roomType = roomType;
        queueEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM);
        return 0;
    }

    public int ExitRoom() {
        if (roomId != null) {
            roomId = null;
            queueEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM);
        }
        return 0;
    }

    private void queueEvent(ITMG_MAIN_EVENT_TYPE type) {
        events.add(new AbstractMap.SimpleEntry<>(type, new Intent().putExtra("result", 0)));
    }

    public int SetRangeAudioMode(ITMG_RANGE_AUDIO_MODE mode) {
        rangeAudioMode = mode;
        return 0;
    }

    public int SetRangeAudioTeamID(int teamId) {
        this.teamId = teamId;
        return 0;
    }

    public ITMGAudioCtrl GetAudioCtrl() {
        return audioCtrl;
    }

    public ITMGRoom GetRoom() {
        return room;
    }

    /**
     * Volumes are GME's 0..200; state getters give 1 for on.
     */
    public static class ITMGAudioCtrl {
        public boolean mic;
        public int micVolume = 100;
        public boolean playDevice;
        public boolean speaker;
        public boolean loopBack;
        public int speakerVolume = 100;
        public boolean audioRecv = true;
        public final Set<String> audioBlackList = new CopyOnWriteArraySet<>();
        public boolean spatializerReady;
        public boolean spatializer;

        public int EnableMic(boolean enable) {
            mic = enable;
            return 0;
        }

        public int GetMicState() {
            return mic ? 1 : 0;
        }

        public int SetMicVolume(int volume) {
            micVolume = volume;
            return 0;
        }

        public int GetMicVolume() {
            return micVolume;
        }

        public int EnableAudioPlayDevice(boolean enable) {
            playDevice = enable;
            return 0;
        }

        public boolean IsAudioPlayDeviceEnabled() {
            return playDevice;
        }

        public int EnableSpeaker(boolean enable) {
            speaker = enable;
            return 0;
        }

        public int GetSpeakerState() {
            return speaker ? 1 : 0;
        }

        public int EnableLoopBack(boolean enable) {
            loopBack = enable;
            return 0;
        }

        public int SetSpeakerVolume(int volume) {
            speakerVolume = volume;
            return 0;
        }

        public int GetSpeakerVolume() {
            return speakerVolume;
        }

        public int EnableAudioRecv(boolean enable) {
            audioRecv = enable;
            return 0;
        }

        public boolean IsAudioRecvEnabled() {
            return audioRecv;
        }

        public int AddAudioBlackList(String openId) {
            audioBlackList.add(openId);
            return 0;
        }

        public int RemoveAudioBlackList(String openId) {
            audioBlackList.remove(openId);
            return 0;
        }

        /**
         * No audio flows through the stand-in, so every received stream is silent.
         */
        public int GetRecvStreamLevel(String openId) {
            return 0;
        }

        public int InitSpatializer(String modelPath) {
            spatializerReady = new File(modelPath).isFile();
            return spatializerReady ? 0 : ERR_INVALID_ARGS;
        }

        /**
         * applyToTeam is ignored in this stub, whereas GME uses it to choose whether teammates'
         * voices are spatialized as well.
         */
        public int EnableSpatializer(boolean enable, boolean applyToTeam) {
            if (!spatializerReady) {
                return ERR_NOT_INIT;
            }
            spatializer = enable;
            return 0;
        }

        public boolean IsEnableSpatializer() {
            return spatializer;
        }
    }

    public static class ITMGRoom {
        public int audioRecvRange;
        public int[] selfPosition;
        public float[] axisForward;
        public float[] axisRight;
        public float[] axisUp;

        public int UpdateAudioRecvRange(int range) {
            audioRecvRange = range;
            return 0;
        }

        public int UpdateSelfPosition(int[] position, float[] axisForward, float[] axisRight, float[] axisUp) {
            this.selfPosition = position;
            this.axisForward = axisForward;
            this.axisRight = axisRight;
            this.axisUp = axisUp;
            return 0;
        }
    }
}
