/*
 * Tracks the rotation of the default display and tells one registered listener when it changes.
 * The first setRotationListener call subscribes this object to display-change events delivered on
 * the main thread. Each callback re-reads the rotation and stores it in a volatile field that any
 * thread can read. It calls the listener only when the value differs from the stored one.
 */
package app.display.mirror;

import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

public class ScreenMirror implements DisplayManager.DisplayListener {
    public interface RotationListener {
        void onRotationChanged(int rotation);
    }

    private final Display display;
    private volatile int rotation;
    private RotationListener rotationListener;

    public ScreenMirror() {
        this.display = DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);
        this.rotation = this.display.getRotation();
    }

    public DisplayInfo getDisplayInfo() {
        return DisplayInfo.of(this.display);
    }

    /**
     * Returns the cached value, which changes only through onDisplayChanged after a listener has
     * been set; getDeviceRotation queries the display directly instead.
     */
    public int getRotation() {
        return this.rotation;
    }

    public int getDeviceRotation() {
        return this.display.getRotation();
    }

    /**
     * Registration happens only while no listener is set, so swapping one listener for another
     * does not subscribe again.
     */
    public synchronized void setRotationListener(RotationListener listener) {
        if (this.rotationListener == null) {
            DisplayManagerGlobal.getInstance().registerDisplayListener(this, new Handler(Looper.getMainLooper()),
                    DisplayManager.EVENT_FLAG_DISPLAY_CHANGED, null);
        }
        this.rotationListener = listener;
    }

    @Override
    public void onDisplayChanged(int displayId) {
        if (displayId != Display.DEFAULT_DISPLAY) {
            return;
        }
        int current = this.display.getRotation();
        // Copied into a local so that a concurrent setRotationListener cannot swap the listener
        // between the null check and the call.
        RotationListener listener = this.rotationListener;
        if (current != this.rotation) {
            this.rotation = current;
            if (listener != null) {
                listener.onRotationChanged(current);
            }
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }
}
