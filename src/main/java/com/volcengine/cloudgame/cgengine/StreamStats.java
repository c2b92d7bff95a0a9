/*
 * Holds one VideoStats record with target and sent values for bitrate and frame rate.
 */
package com.volcengine.cloudgame.cgengine;

public class StreamStats {
    public VideoStats b_4;

    public static class VideoStats {
        public int targetKBitrate;
        public int targetFrameRate;
        public int sentKBitrate;
        public int sentFrameRate;
    }
}
