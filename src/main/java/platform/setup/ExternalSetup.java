/*
 * Logs the package name on the first call only; later calls see the flag already set and do
 * nothing.
 */
package platform.setup;

import android.content.Context;
import android.util.Log;

public final class ExternalSetup {
    private static volatile boolean done;

    private ExternalSetup() {
    }

    public static void setup(Context context) {
        if (!done) {
            done = true;
            Log.i("ByteStreamingSDK", "external provider setup for " + context.getPackageName());
        }
    }
}
