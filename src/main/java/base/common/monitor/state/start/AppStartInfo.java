/*
 * Two process-wide static timestamps, markTime and startTime, that stay zero until assigned.
 */
package base.common.monitor.state.start;

public final class AppStartInfo {
    public static long markTime;
    public static long startTime;

    private AppStartInfo() {
    }
}
