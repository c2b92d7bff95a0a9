/*
 * Lazily builds, once per process, a holder for the default display's real width and height.
 */
package app.display.mirror;

import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;

public final class AppConfig {
    private static AppConfig instance;

    public final int width;
    public final int height;

    private AppConfig(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The size is read on the first call only, so later rotation or resolution changes are not
     * reflected; a first call in portrait at 1080x2400 keeps those values afterwards.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            Size size = DisplayInfo.of(DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY)).getDisplaySize();
            instance = new AppConfig(size.width, size.height);
        }
        return instance;
    }
}
