/*
 * Turns a numeric input operation code into a readable name for logging or counting.
 */
package app.display.mirror;

public final class EventTypeMapper {
    private EventTypeMapper() {
    }

    /**
     * Only codes 0 to 4, 10, 13 and 14 have names; any other code falls back to "op_" plus the
     * number, so 7 becomes "op_7" and different unknown codes stay distinct.
     */
    public static String toEventName(int opType) {
        switch (opType) {
            case 0:
                return "touch";
            case 1:
                return "key";
            case 2:
                return "mouse_move";
            case 3:
                return "mouse_button";
            case 4:
                return "mouse_wheel";
            case 10:
                return "gamepad";
            case 13:
                return "sensor";
            case 14:
                return "text_input";
            default:
                return "op_" + opType;
        }
    }
}
