/*
 * Mutable bundle of room-join and video settings. toString prints every field except token and
 * shows the video size as width "x" height.
 */
package app.display.mirror;

public class StreamParams {
    public String appId;
    public String roomId;
    public String token;
    public String userId;
    public int videoWidth;
    public int videoHeight;
    public int rotation;

    @Override
    public String toString() {
        return "StreamParams{appId=" + this.appId + ", roomId=" + this.roomId + ", userId=" + this.userId
                + ", video=" + this.videoWidth + "x" + this.videoHeight + ", rotation=" + this.rotation + "}";
    }
}
