// Part of the RTC SDK stand-in (the real SDK is not served here): what the local stream sent in one stats interval.
package com.ss.bytertc.engine.type;

public final class LocalStreamStats {
    public final int sentFrameRate;
    public final int sentKBitrate;

    public LocalStreamStats(int sentFrameRate, int sentKBitrate) {
        this.sentFrameRate = sentFrameRate;
        this.sentKBitrate = sentKBitrate;
    }
}
