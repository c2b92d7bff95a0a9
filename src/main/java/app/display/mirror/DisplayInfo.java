/*
 * Immutable snapshot of a display's real pixel size and Surface rotation constant, with helpers
 * that derive rectangles and a rotation in degrees from them.
 */
package app.display.mirror;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Surface;

public final class DisplayInfo {
    private final int width;
    private final int height;
    private final int rotation;

    public DisplayInfo(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public static DisplayInfo of(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return new DisplayInfo(size.x, size.y, display.getRotation());
    }

    public Size getDisplaySize() {
        return new Size(this.width, this.height);
    }

    public Size getVideoSize() {
        return getDisplaySize();
    }

    public int getRotation() {
        return this.rotation;
    }

    /**
     * Converts the Surface constant to degrees turning the other way: ROTATION_90 gives 270,
     * ROTATION_270 gives 90 and ROTATION_180 gives 180, while ROTATION_0 or any unknown value
     * gives 0.
     */
    public int getVideoRotation() {
        switch (this.rotation) {
            case Surface.ROTATION_90:
                return 270;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 90;
            default:
                return 0;
        }
    }

    public Rect getContentRect() {
        return getDisplaySize().toRect();
    }

    /**
     * When the display is sideways the stored width and height are swapped, so a 2400x1080 size at
     * ROTATION_90 yields Rect(0, 0, 1080, 2400); otherwise this equals the content rect.
     */
    public Rect getUnlockedVideoRect() {
        boolean sideways = this.rotation == Surface.ROTATION_90 || this.rotation == Surface.ROTATION_270;
        return sideways ? new Rect(0, 0, this.height, this.width) : getContentRect();
    }
}
