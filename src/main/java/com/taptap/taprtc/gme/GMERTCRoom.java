/*
 * Runs one voice room on the GME ITMGContext. join fetches a room token from the server, picks a
 * room type from the config profile, registers this room as the engine's current room and calls
 * EnterRoom, while exit calls ExitRoom. The outcome arrives later through OnEvent, which confirms
 * or clears the current room, tracks which users are present and passes each change to the
 * registered callbacks. When built with range audio, the same object is the range-audio
 * controller: it keeps the chosen mode and team so they can be applied again after entry, and
 * rangeAudioCtrl plus the range setters and updates throw when range audio is off.
 */
package com.taptap.taprtc.gme;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.taptap.taprtc.Authority;
import com.taptap.taprtc.Config;
import com.taptap.taprtc.RTCUtils;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCException;
import com.taptap.taprtc.TapRTCRangeAudioCtrl;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.TeamID;
import com.taptap.taprtc.UserID;
import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.tencent.TMG.ITMGContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class GMERTCRoom extends TapRTCRoom implements TMGDispatcherBase, TapRTCRangeAudioCtrl {
    private final Config config;
    private final ITMGContext tmgContext;
    private final boolean rangeAudio;
    /**
     * Users present in the room, by their mapped UserID; changed only by user-update events. A
     * copy-on-write set never throws a concurrent-modification error while being copied, and
     * adding a user who is already present changes nothing.
     */
    private final Set<UserID> allUsers = new CopyOnWriteArraySet<>();
    private TeamID teamId;
    /**
     * Starts as TEAM and changes only when the SDK accepts a new mode, so it always holds the last
     * mode that was applied successfully; join and the enter-success event apply it again.
     */
    private RangeAudioMode rangeAudioMode = RangeAudioMode.TEAM;
    /**
     * Becomes true on a successful enter event and false on an exit event.
     */
    private boolean joined;

    protected GMERTCRoom(ITMGContext context, TapRTCSyncRequest request, Config config, RoomID roomId, boolean rangeAudio) {
        super(roomId, request);
        this.config = config;
        this.tmgContext = context;
        this.rangeAudio = rangeAudio;
    }

    @Override
    public void join(Authority authority) throws TapRTCException {
        // Only one room may be current at a time; a room that is still entering already counts,
        // because it registers itself before EnterRoom.
        if (TapRTCEngine.get().getCurrentRoom() != null) {
            throw new TapRTCException(TapRTCException.CODE_ALREADY_IN_ROOM, "You have joined room!");
        }
        TapRTCSyncRequest.JoinRoomResult gmeToken;
        try {
            // Network failures while fetching the token are rewrapped as TapRTCException, so
            // callers handle one exception type.
            gmeToken = rtcSyncRequest.acquireRoomToken(config.userId, this.roomId, authority.value());
        } catch (TapNetException e) {
            throw new TapRTCException("Get AccessToken failure!", e);
        }
        int gmeRoomType;
        // Maps the profile to the integer room type that EnterRoom takes; any profile other than
        // LOW, MID or HIGH falls back to 2, the same as MID.
        switch (config.profile) {
            case LOW:
                gmeRoomType = 1;
                break;
            case MID:
                gmeRoomType = 2;
                break;
            case HIGH:
                gmeRoomType = 3;
                break;
            default:
                gmeRoomType = 2;
                break;
        }
        if (rangeAudio) {
            // Applies the stored mode before entering. The team check comes after this and after
            // the token request, so a missing team fails join only once those steps have run.
            this.setRangeAudioMode(this.rangeAudioMode);
            if (this.teamId == null) {
                throw new TapRTCException("You must set team_id before enter team room!");
            }
        }

        byte[] authBuffer = Base64.decode(gmeToken.token, Base64.DEFAULT);
        ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(this);
        int ret = tmgContext.EnterRoom(gmeToken.roomId, gmeRoomType, authBuffer);
        if (ret != 0) {
            ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
            GMEErrorHelper.checkGMEError(ret);
        }
    }

    @Override
    public void exit() {
        tmgContext.ExitRoom();
    }

    @Override
    public boolean enableAudioReceiver(boolean enable) {
        // SDK calls return 0 on success, so here and below a result of 0 becomes true.
        return tmgContext.GetAudioCtrl().EnableAudioRecv(enable) == 0;
    }

    @Override
    public boolean isAudioReceiverEnabled() {
        return tmgContext.GetAudioCtrl().IsAudioRecvEnabled();
    }

    @Override
    public boolean enableUserAudio(UserID userId) {
        // An unknown user gives false with no SDK call; enabling a user means taking them off the
        // audio blacklist.
        String gmeId = this.queryOpenId(userId);
        if (gmeId == null) {
            return false;
        }
        return tmgContext.GetAudioCtrl().RemoveAudioBlackList(gmeId) == 0;
    }

    @Override
    public boolean disableUserAudio(UserID userId) {
        String gmeId = this.queryOpenId(userId);
        if (gmeId == null) {
            return false;
        }
        return tmgContext.GetAudioCtrl().AddAudioBlackList(gmeId) == 0;
    }

    @Override
    public List<UserID> getUsers() {
        // Returns a snapshot copy, so later joins and leaves never change a list the caller
        // already holds.
        return new ArrayList<>(this.allUsers);
    }

    @Override
    public TapRTCRangeAudioCtrl rangeAudioCtrl() {
        if (!this.rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        return this;
    }

    @Override
    public synchronized boolean setRangeAudioMode(RangeAudioMode mode) {
        if (!this.rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        boolean result;
        if (mode == RangeAudioMode.TEAM) {
            result = tmgContext.SetRangeAudioMode(
                    ITMGContext.ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_TEAM
            ) == 0;
        } else {
            result = tmgContext.SetRangeAudioMode(
                    ITMGContext.ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_WORLD
            ) == 0;
        }
        // A rejected mode leaves the stored mode unchanged, so a later join applies the previous
        // mode again.
        if (result) {
            rangeAudioMode = mode;
        }
        return result;
    }

    @Override
    public synchronized boolean setRangeAudioTeam(TeamID teamId) {
        if (!this.rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        // The team is stored only if the SDK accepts it; join needs a stored team before it can
        // enter a range-audio room.
        if (tmgContext.SetRangeAudioTeamID(teamId.value()) == 0) {
            this.teamId = teamId;
            return true;
        }
        return false;
    }

    @Override
    public RangeAudioMode getRangeAudioMode() {
        return rangeAudioMode;
    }

    @Override
    public TeamID getRangeAudioTeam() {
        return teamId;
    }

    @Override
    public boolean updateAudioReceiverRange(int range) {
        if (!this.rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        return tmgContext.GetRoom().UpdateAudioRecvRange(range) == 0;
    }

    @Override
    public boolean updateSelfPosition(Position position, Forward forward) {
        if (!this.rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        // While the spatializer is on, the orientation axes are required, so a null forward is an
        // error instead of a default.
        if (this.isEnableSpatializer() && forward == null) {
            throw new RuntimeException("This room enabled spatializer, but forward is null!");
        }
        // Without a spatializer, zero-filled axes are sent, because new float[3] starts as
        // {0,0,0}.
        if (forward == null) {
            return tmgContext.GetRoom().UpdateSelfPosition(
                    position.toArray(),
                    new float[3],
                    new float[3],
                    new float[3]
            ) == 0;
        }
        return tmgContext.GetRoom().UpdateSelfPosition(
                position.toArray(),
                forward.axisForward.toArray(),
                forward.axisRight.toArray(),
                forward.axisUp.toArray()
        ) == 0;
    }

    /**
     * Set only when InitSpatializer returns 0, so the model is loaded at most once per room;
     * isEnableSpatializer reports false until then.
     */
    private boolean initedSpatializer = false;

    @Override
    public synchronized boolean enableSpatializer(boolean enable, boolean applyToTeam) {
        // Setup runs only when enabling. Disabling before setup goes straight to
        // EnableSpatializer(false, ...).
        if (!this.initedSpatializer && enable) {
            Context context = TapRTCEngine.get().getAndroidContext();
            File model = new File(context.getFilesDir(), "taprtc_gme_spatializer_v1.model");
            if (!model.exists()) {
                // The asset is copied to a .tmp file first and then renamed, so the final name
                // appears only after a complete copy; the exists check then skips the copy on
                // later calls.
                File modelTmp = new File(model.getAbsolutePath() + ".tmp");
                try {
                    RTCUtils.copyFileFromAssets(context, "GME_2.8_3d_model.dat", modelTmp);
                    if (!modelTmp.renameTo(model)) {
                        return false;
                    }
                } catch (IOException e) {
                    return false;
                }
            }
            // If setup fails, the flag stays false, so the next enable call tries setup again.
            this.initedSpatializer = tmgContext.GetAudioCtrl().InitSpatializer(model.getAbsolutePath()) == 0;
            if (!this.initedSpatializer) {
                return false;
            }
        }
        return tmgContext.GetAudioCtrl().EnableSpatializer(enable, applyToTeam) == 0;
    }

    @Override
    public boolean isEnableSpatializer() {
        return this.initedSpatializer && tmgContext.GetAudioCtrl().IsEnableSpatializer();
    }

    @Override
    public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE type, Intent data) {
        switch (type) {
            case ITMG_MAIN_EVENT_TYPE_ENTER_ROOM: {
                // A missing result extra defaults to 0 and so counts as success.
                int res = data.getIntExtra("result", 0);
                if (res == 0) {
                    this.joined = true;
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(this);
                    if (this.rangeAudio) {
                        // The stored range-audio mode is sent once more now that the room has been
                        // entered.
                        this.setRangeAudioMode(this.rangeAudioMode);
                    }
                } else {
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
                }
                // The callbacks run after the current-room bookkeeping, so a callback already sees
                // the updated engine state.
                this.foreachCallback(callback -> {
                    if (res == 0) {
                        this.joined = true;
                        callback.onEnterSuccess();
                    } else {
                        callback.onEnterFailure(data.getStringExtra("error_info"));
                    }
                });
                break;
            }
            case ITMG_MAIN_EVENT_TYPE_EXIT_ROOM: {
                this.joined = false;
                ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
                this.foreachCallback(Callback::onExit);
                break;
            }
            case ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT: {
                // A result of 10003 is handled as a full exit (current room cleared, onExit); any
                // other result only reports onDisconnect and keeps the room current.
                if (data.getIntExtra("result", 0) == 10003) {
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
                    this.foreachCallback(Callback::onExit);
                } else {
                    this.foreachCallback(Callback::onDisconnect);
                }
                break;
            }
            case ITMG_MAIN_EVENT_TYPE_RECONNECT_SUCCESS: {
                this.foreachCallback(Callback::onReConnected);
                break;
            }
            case ITMG_MAIN_EVNET_TYPE_USER_UPDATE: {
                // A missing event_id defaults to 0, which falls to the default branch, so nothing
                // happens; a missing user list ends handling right away.
                int eventId = data.getIntExtra("event_id", 0);
                String[] openIdList = data.getStringArrayExtra("user_list");
                if (openIdList == null) {
                    break;
                }
                for (String openId : openIdList) {
                    // Each GME open id is mapped back to a UserID before it is stored or reported.
                    UserID tapId = this.queryOpenId(openId);
                    switch (eventId) {
                        // Event ids 1 and 2 add and remove users and report enter/exit; 5 and 6
                        // report speaking start/end without changing the user set.
                        case 1:
                            this.allUsers.add(tapId);
                            this.foreachCallback(callback -> callback.onUserEnter(tapId));
                            break;
                        case 2:
                            this.allUsers.remove(tapId);
                            this.foreachCallback(callback -> callback.onUserExit(tapId));
                            break;
                        case 5:
                            // The stream level is read inside the lambda, once for each callback,
                            // at the moment that callback is invoked.
                            this.foreachCallback(callback -> callback.onUserSpeakStart(
                                    tapId,
                                    tmgContext.GetAudioCtrl().GetRecvStreamLevel(openId)
                            ));
                            break;
                        case 6:
                            this.foreachCallback(callback -> callback.onUserSpeakEnd(tapId));
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
