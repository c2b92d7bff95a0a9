// Part of the RTC SDK stand-in (the real SDK is not served here): a block of PCM audio pushed from outside.
package com.ss.bytertc.engine.utils;

import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioSampleRate;

public final class AudioFrame {
    public final byte[] data;
    public final int samples;
    public final AudioSampleRate sampleRate;
    public final AudioChannel channel;

    public AudioFrame(byte[] data, int samples, AudioSampleRate sampleRate, AudioChannel channel) {
        this.data = data;
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channel = channel;
    }
}
