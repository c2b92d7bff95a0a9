/*
 * Tests OaidHuawei against a bound service faked with Robolectric. Support depends on the HWID
 * package being installed, and getOaid reads the OAID and limit-ad-tracking flag through the
 * binder. A bind that fails, or a remote call that throws, gives null, unbinds and clears the
 * cached connection, so the next call binds again. installHwid sets up the package and the binder,
 * and onWorker runs getOaid off the main thread while the main looper is idled.
 */
package com.ss.android.deviceregister.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Pair;

import b.i.a.a.OaidService;

import com.huawei.hwid.OpenIdsServiceBinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OaidHuaweiTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void unbind() {
        // sHwidCon is static, so it is reset after each test to keep one test's connection out of
        // the next.
        OaidHuawei.sHwidCon = null;
    }

    /**
     * Installing the package makes support() true, and mapping the ACTION intent for that package
     * makes bindService hand out the given binder.
     */
    private void installHwid(IBinder service) {
        PackageInfo info = new PackageInfo();
        info.packageName = OaidHuawei.HWID;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        Intent intent = new Intent(OaidHuawei.ACTION).setPackage(OaidHuawei.HWID);
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(OaidHuawei.HWID, "OpenIdsService"), service);
    }

    /**
     * getOaid waits for the service connection, whose callback arrives on the main looper. The
     * loop idles that looper every 5 ms until the call is done or 10 s pass, and get then throws a
     * TimeoutException if the call is still running after one more second.
     */
    private <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        long deadline = System.currentTimeMillis() + 10_000;
        while (!task.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void readsOaidFromTheHwidServiceInAnotherProcess() throws Exception {
        installHwid(new OpenIdsServiceBinder("oaid-42", true) {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        });
        assertTrue(OaidHuawei.support(mApp));
        Pair<String, Boolean> result = onWorker(() -> OaidHuawei.getOaid(mApp));
        assertEquals("oaid-42", result.first);
        assertTrue(result.second);
    }

    @Test
    public void withoutThePackageThereIsNoSupport() {
        assertFalse(OaidHuawei.support(mApp));
    }

    @Test
    public void serviceThatCannotBeBoundGivesNullInsteadOfHanging() throws Exception {
        installHwid(new OpenIdsServiceBinder("oaid-1", false));
        // bindService for this action now fails, so getOaid must return null rather than wait.
        shadowOf(mApp).declareActionUnbindable(OaidHuawei.ACTION);
        assertNull(onWorker(() -> OaidHuawei.getOaid(mApp)));
        assertNull(OaidHuawei.sHwidCon);
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
    }

    @Test
    public void failedRemoteCallUnbindsAndNextCallBindsAgain() throws Exception {
        installHwid(new OaidService.Stub() {
            @Override
            public String getOaid() throws RemoteException {
                throw new RemoteException("gone");
            }

            @Override
            public boolean isLimitAdTrackingEnabled() {
                return false;
            }
        });
        assertNull(onWorker(() -> OaidHuawei.getOaid(mApp)));
        assertNull(OaidHuawei.sHwidCon);
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());

        // Rebinding with a working binder shows that the failed call left no stale connection
        // behind.
        installHwid(new OpenIdsServiceBinder("oaid-7", false));
        Pair<String, Boolean> result = onWorker(() -> OaidHuawei.getOaid(mApp));
        assertEquals("oaid-7", result.first);
        assertFalse(result.second);
    }
}
