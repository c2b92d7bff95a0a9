/*
 * Immutable event tagged either "screen" or "other"; the constructor is private, so the two
 * factory methods are the only way to create one.
 */
package base.common.track.page.screen;

public final class ScreenEvent {
    public static final String TYPE_SCREEN = "screen";
    public static final String TYPE_OTHER = "other";

    public final String type;
    public final String name;

    private ScreenEvent(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public static ScreenEvent ofScreen(String name) {
        return new ScreenEvent(TYPE_SCREEN, name);
    }

    public static ScreenEvent ofOther(String name) {
        return new ScreenEvent(TYPE_OTHER, name);
    }

    /**
     * Formats as type, a colon, then name; for example ofScreen("home") prints "screen:home".
     */
    @Override
    public String toString() {
        return type + ":" + name;
    }
}
