/*
 * Declares the mic, playback, speaker and loopback switches, each paired with a getter, and the
 * mic and speaker volumes a game sets and reads back.
 */
package com.taptap.taprtc;

/**
 * Volumes are 0..100.
 */
public interface TapRTCAudioDevice {

    boolean enableMic(boolean enable);

    boolean isMicEnable();

    void setMicVolume(int value);

    int getMicVolume();

    boolean enableAudioPlay(boolean enable);

    boolean isAudioPlayEnabled();

    boolean enableSpeaker(boolean enable);

    boolean isSpeakerEnabled();

    boolean enableLoopback(boolean enable);

    boolean isLoopbackEnabled();

    boolean setSpeakerVolume(int volume);

    int getSpeakerVolume();
}
