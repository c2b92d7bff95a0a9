// Part of the RTC SDK stand-in (the real SDK is not served here).
package com.ss.bytertc.engine.video;

public final class VideoEncoderConfig {
    public int width;
    public int height;
    public int frameRate;
    public int maxBitrateKbps;
    public int minQp;
    public int maxQp;
    public int keyFrameIntervalSec;

    public VideoEncoderConfig(int width, int height, int frameRate, int maxBitrateKbps) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.maxBitrateKbps = maxBitrateKbps;
    }
}
