/*
 * Adapts TapRTCAudioDevice onto the audio controller of a GME ITMGContext. Each call goes through
 * GetAudioCtrl(); a result of 0 becomes true, and a state of 1 means enabled. Volumes are scaled
 * by a factor of two between the Tap range and GME's, and loopback state is kept locally rather
 * than read back.
 */
package com.taptap.taprtc.gme;

import com.taptap.taprtc.TapRTCAudioDevice;
import com.tencent.TMG.ITMGContext;

public class GMEAudioDevice implements TapRTCAudioDevice {

    ITMGContext tmgContext;
    boolean loopbackEnabled = false;

    public GMEAudioDevice(ITMGContext tmgContext) {
        this.tmgContext = tmgContext;
    }

    @Override
    public boolean enableMic(boolean enable) {
        return tmgContext.GetAudioCtrl().EnableMic(enable) == 0;
    }

    @Override
    public boolean isMicEnable() {
        return tmgContext.GetAudioCtrl().GetMicState() == 1;
    }

    @Override
    public void setMicVolume(int value) {
        tmgContext.GetAudioCtrl().SetMicVolume(toGmeVolume(value));
    }

    @Override
    public int getMicVolume() {
        return toTapVolume( tmgContext.GetAudioCtrl().GetMicVolume());
    }

    @Override
    public boolean enableAudioPlay(boolean enable) {
        return tmgContext.GetAudioCtrl().EnableAudioPlayDevice(enable) == 0;
    }

    @Override
    public boolean isAudioPlayEnabled() {
        return tmgContext.GetAudioCtrl().IsAudioPlayDeviceEnabled();
    }

    @Override
    public boolean enableSpeaker(boolean enable) {
        return tmgContext.GetAudioCtrl().EnableSpeaker(enable) == 0;
    }

    @Override
    public boolean isSpeakerEnabled() {
        return tmgContext.GetAudioCtrl().GetSpeakerState() == 1;
    }

    /**
     * This is synchronized with isLoopbackEnabled so the flag matches the last successful call; on
     * failure the flag keeps its old value.
     */
    @Override
    public synchronized boolean enableLoopback(boolean enable) {
        boolean res = tmgContext.GetAudioCtrl().EnableLoopBack(enable) == 0;

        if (res) {
            loopbackEnabled = enable;
        }

        return res;
    }

    @Override
    public synchronized boolean isLoopbackEnabled() {
        // It reports the cached flag, not the engine state, so it does not see changes made
        // outside this object.
        return loopbackEnabled;
    }

    @Override
    public boolean setSpeakerVolume(int volume) {
        return tmgContext.GetAudioCtrl().SetSpeakerVolume(toGmeVolume(volume)) == 0;
    }

    @Override
    public int getSpeakerVolume() {
        return toTapVolume(tmgContext.GetAudioCtrl().GetSpeakerVolume());
    }

    /**
     * Tap volume 50 becomes GME 100; toTapVolume halves back with integer division, so GME 101
     * reads as 50.
     */
    private int toGmeVolume(int tapVol) {
        return tapVol * 2;
    }

    private int toTapVolume(int gmeVol) {
        return gmeVol / 2;
    }
}
