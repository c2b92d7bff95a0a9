/*
 * Holds a single process-wide screen visibility listener and forwards visibility changes to it;
 * each setListener call replaces the previous listener.
 */
package base.common.monitor.state.screen;

public final class ScreenStatusManager {
    private static volatile ScreenStatusListener sListener;

    public interface ScreenStatusListener {
        void changeScreenStatus(boolean visible);
    }

    private ScreenStatusManager() {
    }

    public static void setListener(ScreenStatusListener listener) {
        sListener = listener;
    }

    public static void notifyScreenStatus(boolean visible) {
        // Read once into a local so that a concurrent setListener cannot clear it between the
        // check and the call.
        ScreenStatusListener listener = sListener;
        if (listener != null) {
            listener.changeScreenStatus(visible);
        }
    }
}
