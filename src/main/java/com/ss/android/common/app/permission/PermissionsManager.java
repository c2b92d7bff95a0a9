/*
 * Process-wide singleton that pairs runtime permission requests with result actions.
 * requestPermissions stores each action with the permissions it asked for, then asks the Activity
 * using one fixed request code. notifyPermissionsChange takes the result arrays and splits the
 * permissions into granted and denied. It then removes every pending action whose requested
 * permissions all appear in this result, and calls those actions after leaving the lock.
 */
package com.ss.android.common.app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PermissionsManager {
    public static final int REQUEST_CODE = 0x505;
    private static final PermissionsManager sInstance = new PermissionsManager();
    /**
     * Insertion-ordered, so answered actions are called in the order they were requested. Keyed by
     * action, so requesting again with the same action object replaces its earlier permission
     * list.
     */
    private final Map<PermissionsResultAction, List<String>> mPendingActions = new LinkedHashMap<>();

    private PermissionsManager() {
    }

    public static PermissionsManager getInstance() {
        return sInstance;
    }

    public synchronized void requestPermissions(Activity activity, String[] permissions, PermissionsResultAction action) {
        mPendingActions.put(action, Arrays.asList(permissions));
        activity.requestPermissions(permissions, REQUEST_CODE);
    }

    public void notifyPermissionsChange(Activity activity, String[] permissions, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // Stops at the shorter array, so a permission with no matching grant code lands in neither
        // list.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        List<PermissionsResultAction> answered = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<PermissionsResultAction, List<String>>> it = mPendingActions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<PermissionsResultAction, List<String>> entry = it.next();
                // An action counts as answered only when every permission it requested is in this
                // result; an action with an empty request list matches any result. Each answered
                // action gets this result's full granted and denied lists, not just its own
                // permissions.
                if (Arrays.asList(permissions).containsAll(entry.getValue())) {
                    answered.add(entry.getKey());
                    it.remove();
                }
            }
        }
        // Callbacks run after the synchronized block ends, so no action runs while holding the
        // manager's lock.
        for (PermissionsResultAction action : answered) {
            action.onResult(granted, denied);
        }
    }
}
