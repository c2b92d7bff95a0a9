package app.display.mirror;

import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;

public final class AppConfig {
    private static AppConfig instance;

    public final int x;
    public final int y;

    private AppConfig(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            Size size = DisplayInfo.of(DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY)).getDisplaySize();
            instance = new AppConfig(size.width, size.height);
        }
        return instance;
    }
}
