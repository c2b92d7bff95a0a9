/*
 * Reads an OAID and a limit-ad-tracking flag from a service in the HWID package through a bound
 * binder interface. getOaid first makes sure there is a connection. It binds by intent action and
 * blocks for up to BIND_TIMEOUT_SECONDS waiting for a callback. The connection is cached in
 * sHwidCon only if that callback arrives in time. tryFetchResult then calls the service and
 * returns both values as a Pair, or null. A failed call unbinds and clears the cache, so the next
 * getOaid binds again.
 */
package com.ss.android.deviceregister.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import b.i.a.a.OaidService;

import com.ss.android.deviceregister.LogUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 通过华为 HWID 服务获取 OAID
 */
public final class OaidHuawei {
    public static final String HWID = "com.huawei.hwid";
    public static final String ACTION = "com.uodis.opendevice.OPENIDS_SERVICE";
    /**
     * Upper bound, in seconds, on how long a caller of connectHwidIfNotConnected blocks waiting
     * for a callback.
     */
    public static final long BIND_TIMEOUT_SECONDS = 3;
    /**
     * Null until a bind completes within the timeout, and null again after disconnectHwid. It is
     * volatile so the unlocked checks see writes made under the class lock.
     */
    public static volatile HwidCon sHwidCon;

    @WorkerThread
    public static boolean support(@NonNull Context context) {
        // Delegates to Oaid.isPackageExisted with the HWID package name.
        return Oaid.isPackageExisted(context, HWID);
    }

    @Nullable
    @WorkerThread
    public static Pair<String, Boolean> getOaid(Context context) {
        // Returns null when the bind times out or throws, when the service reference was never
        // set, or when a remote call fails.
        connectHwidIfNotConnected(context);
        return tryFetchResult(context);
    }

    @Nullable
    public static Integer getHwIdVersionCode(Context context) {
        try {
            // A NameNotFoundException, thrown when the package is absent, is printed and the
            // method returns null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(HWID, 0);
            if (packageInfo != null) return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void connectHwidIfNotConnected(Context context) {
        if (sHwidCon == null) { // 保证不重复bind
            synchronized (OaidHuawei.class) { // 保证不重复bind
                if (sHwidCon == null) { // 保证不重复bind
                    // Double-checked under the class lock so concurrent callers bind once; later
                    // callers wait on the lock until the first bind finishes or times out.
                    try {
                        Intent intent = new Intent(ACTION);
                        intent.setPackage(HWID);
                        CountDownLatch latch = new CountDownLatch(1);
                        HwidCon conn = new HwidCon(latch);
                        // The latch opens on either callback, so a connection or a disconnection
                        // within the timeout both end the wait.
                        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
                        //await 保证bind效果
                        // A service that never connects is unbound and left unset for the next call.
                        if (!latch.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                            context.unbindService(conn);
                            return;
                        }
                        // The connection is cached once the latch opens, even if
                        // onServiceConnected could not set service. tryFetchResult then returns
                        // null for it.
                        sHwidCon = conn;
                    } catch (Throwable e) {
                        // A failed bind or an interrupted wait is logged and leaves sHwidCon null,
                        // so the next call tries again.
                        e.printStackTrace();
                        LogUtils.d(LogUtils.TAG, "HwidRun#initHwidCon", e);
                    }
                }
            }
        }
    }

    @Nullable
    public static Pair<String, Boolean> tryFetchResult(Context context) {
        // Read once into a local, because disconnectHwid may set the field to null from another
        // thread.
        HwidCon con = sHwidCon;
        if (con != null) {
            OaidService service = con.service;
            if (service != null) {
                try {
                    String oaid = service.getOaid();
                    Boolean isLimitAdTrackingEnabled = service.isLimitAdTrackingEnabled();
                    return new Pair<>(oaid, isLimitAdTrackingEnabled);
                } catch (Throwable e) {
                    e.printStackTrace();
                    LogUtils.d(LogUtils.TAG, "HwidRun#tryFetchResult", e);
                    // Any failed remote call drops the connection, so the next getOaid rebinds.
                    disconnectHwid(context);
                }
            }
        }
        return null;
    }

    public static void disconnectHwid(Context context) {
        if (sHwidCon != null) {
            synchronized (OaidHuawei.class) { // 保证不重复unbind
                if (sHwidCon != null) { // 保证不重复unbind
                    HwidCon con = sHwidCon;
                    // The field is cleared before unbinding, so the unlocked checks in other
                    // threads stop finding this connection.
                    sHwidCon = null;
                    context.unbindService(con);
                }
            }
        }
    }

    /**
     * 简单地bind service
     */
    private static class HwidCon implements ServiceConnection {
        /**
         * Counted down in a finally block in onServiceConnected, so a failing asInterface still
         * wakes the waiting caller. onServiceDisconnected also counts it down.
         */
        public final CountDownLatch latch;

        @Nullable
        public OaidService service;

        public HwidCon(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.d(LogUtils.TAG, "HwidCon#onServiceConnected " + name);
            try {
                this.service = OaidService.Stub.asInterface(service);
            } catch (Throwable e) {
                e.printStackTrace();
                LogUtils.d(LogUtils.TAG, "HwidCon#onServiceConnected", e);
            } finally {
                latch.countDown();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.d(LogUtils.TAG, "HwidCon#onServiceDisconnected" + name);
            latch.countDown();
        }
    }
}
