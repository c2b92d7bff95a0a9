/*
 * Describes the audio sample format and one or more video streams for the RTC engine;
 * RtcEngineWrapper.applyVideoEncoderConfig reads only the first stream.
 */
package app.rtc.engine;

import java.util.ArrayList;
import java.util.List;

public class MediaConfig {
    /**
     * Static, so videoWidth and videoHeight are shared by every instance rather than kept per
     * config.
     */
    public static int videoWidth;
    public static int videoHeight;

    /**
     * The defaults describe 16-bit audio at 48000 samples per second.
     */
    public int bitsPerSample = 16;
    public int samplesPerSecond = 48000;
    public final List<VideoStreamDescription> streams = new ArrayList<>();

    public static class VideoStreamDescription {
        public final int frameWidth;
        public final int frameHeight;
        public final int videoHeight;
        public final int videoWidth;
        public final int rotation;
        public final int scaleMode;
        public final int codecMode;

        /**
         * The video size parameters come height first, then width, unlike the frame size pair; a
         * non-positive video dimension makes applyVideoEncoderConfig fall back to the frame
         * dimension.
         */
        public VideoStreamDescription(int frameWidth, int frameHeight, int videoHeight, int videoWidth, int rotation, int scaleMode, int codecMode) {
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.videoHeight = videoHeight;
            this.videoWidth = videoWidth;
            this.rotation = rotation;
            this.scaleMode = scaleMode;
            this.codecMode = codecMode;
        }

        @Override
        public String toString() {
            return "frame " + this.frameWidth + "x" + this.frameHeight + " video " + this.videoWidth + "x" + this.videoHeight
                    + " rotation " + this.rotation + " scaleMode " + this.scaleMode + " codecMode " + this.codecMode;
        }
    }
}
