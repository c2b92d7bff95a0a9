// Part of the RTC SDK stand-in (the real SDK is not served here).
package com.ss.bytertc.engine.data;

public final class AudioFormat {
    public final AudioSampleRate sampleRate;
    public final AudioChannel channel;

    public AudioFormat(AudioSampleRate sampleRate, AudioChannel channel) {
        this.sampleRate = sampleRate;
        this.channel = channel;
    }
}
