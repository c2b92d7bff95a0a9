/*
 * Singleton that keeps a copy of caller-supplied device info and reports, through the passed
 * InitResult, whether that info held a "device_id" entry.
 */
package app.client;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class ClientInitializer {
    private static final ClientInitializer INSTANCE = new ClientInitializer();

    private final Map<String, String> deviceInfo = new HashMap<>();

    private ClientInitializer() {
    }

    public static ClientInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that concurrent calls do not interleave the clear-then-copy of deviceInfo.
     * success is true exactly when extraInfo maps "device_id" to a non-null value.
     */
    public synchronized void init(Context context, HashMap<String, String> extraInfo, InitResult result) {
        this.deviceInfo.clear();
        this.deviceInfo.putAll(extraInfo);
        result.deviceId = extraInfo.get("device_id");
        result.success = result.deviceId != null;
        Log.i("ByteStreamingSDK", "client init " + this.deviceInfo + " success " + result.success);
    }
}
