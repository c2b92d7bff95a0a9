// Part of the RTC SDK stand-in (the real SDK is not served here).
package com.ss.bytertc.engine.data;

public enum AudioChannel {
    AUDIO_CHANNEL_AUTO(-1),
    AUDIO_CHANNEL_MONO(1),
    AUDIO_CHANNEL_STEREO(2);

    private final int mValue;

    AudioChannel(int value) {
        mValue = value;
    }

    public static AudioChannel fromId(int id) {
        for (AudioChannel channel : values()) {
            if (channel.mValue == id) {
                return channel;
            }
        }
        return AUDIO_CHANNEL_AUTO;
    }
}
