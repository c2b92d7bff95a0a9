/*
 * Immutable width and height pair; toRect places it at origin 0,0, so right equals width and
 * bottom equals height.
 */
package app.display.mirror;

import android.graphics.Rect;

public final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Rect toRect() {
        return new Rect(0, 0, this.width, this.height);
    }
}
