/*
 * Abstract contract for a streaming engine. It covers resolution, video encoding and audio
 * parameters, connection port ranges, and cloud data download and upload. It also starts a stream,
 * returning an IGameNotify through which frames and events are pushed. Only version() has a body.
 */
package com.volcengine.cloudgame.cgengine;

import java.util.Map;

public abstract class StreamingEngine {
    public abstract boolean setFrameResolution(int width, int height, int rotation);

    public abstract void setVideoEncodeParams(Map<String, Object> params);

    public abstract void muteLocalStream(boolean mute);

    public abstract void setAudioParams(int channel, int samplesPerSecond, int bitsPerSample);

    public abstract void setIceConnectPort(int startPort, int endPort);

    public abstract void setP2SConnect(String ip, int startPort, int endPort);

    public abstract void setUserDataResultHandler(IUserDataResultHandle handle, long intervalMs);

    public abstract int dataDownload(String cloudFilePath, String localFilePath, int connTimeoutMs, int readTimeoutMs);

    public abstract void dataDownloadStop(int timeoutMs);

    public abstract int dataUpload(String uri, String localPath);

    public abstract IGameNotify startGameStreaming(String userId, String gameId, String callingId, String byteParam);

    public abstract IGameNotify startGameStreaming(String userId, String gameId, String callingId, String appId, String token, String roomId);

    /**
     * Subclasses inherit this fixed string unless they override it.
     */
    public String version() {
        return "1.0.1.94";
    }
}
