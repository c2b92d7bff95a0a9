/*
 * Callbacks for players joining, closing and sending control messages, plus status codes, the
 * first sent frame and stream statistics.
 */
package com.volcengine.cloudgame.cgengine;

public interface IEngineEventHandle {
    void onPlayerJoin(String uid);

    void onPlayerClose(String uid, int reason);

    void onPlayerControl(String uid, String msg);

    void reportStatus(int stateCode);

    void onFirstFrameSended(boolean checkScreen);

    void onStreamStats(StreamStats stats);
}
