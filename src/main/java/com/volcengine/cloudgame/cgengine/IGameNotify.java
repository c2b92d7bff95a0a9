/*
 * Channel for pushing video as buffers or Image frames, PCM audio, vibration start and stop, user
 * messages and game exit.
 */
package com.volcengine.cloudgame.cgengine;

import android.media.Image;

import java.nio.ByteBuffer;

public interface IGameNotify {
    void videoUpdate(ByteBuffer data);

    void videoUpdate(Image frame);

    void audioUpdate(ByteBuffer pcm, int sampleNum);

    void startVibrate(Vibration vibration, int repeat);

    void stopVibrate();

    void sendUserMessage(String uid, String msg);

    void gameExit(int exitCode);
}
