/*
 * Callback that receives a captured frame's info together with its write time and index.
 */
package app.rtc.engine;

import stream.capture.FrameInfo;

public interface ProgressListener {
    void onProgress(FrameInfo frameInfo, long writedTime, long writedIndex);
}
