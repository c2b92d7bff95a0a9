/*
 * Plain mutable holder that pairs a frame count with a check id string.
 */
package app.display.mirror;

public class FrameAck {
    public int frames;
    public String checkId;
}
