/*
 * Wraps hidden display-token calls for creating, configuring and destroying a virtual display.
 * From API level 34 (UPSIDE_DOWN_CAKE), create and destroy use DisplayControl's static methods;
 * older levels use SurfaceControl's. The three setters go through applyDisplaySetting. It prefers
 * a static SurfaceControl method with the matching signature, and otherwise applies a one-off
 * SurfaceControl.Transaction. openTransaction and closeTransaction invoke SurfaceControl's static
 * methods of those names. Every reflective call is looked up again on each use.
 */
package stream.capture;

import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceControl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reaches the platform's hidden virtual display calls by reflection, choosing the variant the
 * running API level provides. Failures are logged and turn into null results or no-ops.
 */
public final class DisplayBinder {
    private static final String TAG = "ByteStreamingSDK";
    /**
     * Looked up by name on each call; a ClassNotFoundException is caught and logged like any other
     * failure.
     */
    private static final String DISPLAY_CONTROL = "com.android.server.display.DisplayControl";

    private DisplayBinder() {
    }

    /**
     * Returns the new display token, or null when the lookup, the call or the cast fails.
     */
    public static IBinder createDisplay(String name, boolean secure) {
        try {
            Method method;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                method = Class.forName(DISPLAY_CONTROL)
                        .getMethod("createVirtualDisplay", String.class, boolean.class);
            } else {
                method = SurfaceControl.class.getMethod("createDisplay", String.class, boolean.class);
            }
            // A static method, so the receiver is null. A result that is not an IBinder throws
            // ClassCastException, which is caught below.
            return (IBinder) method.invoke(null, name, secure);
        } catch (Throwable t) {
            Log.e(TAG, "createDisplay " + name + " failed: " + describe(t));
            return null;
        }
    }

    /**
     * A null token, such as one left by a failed createDisplay, is logged and skipped.
     */
    public static void destroyDisplay(IBinder display) {
        if (display == null) {
            Log.w(TAG, "destroyDisplay: no display token");
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Class.forName(DISPLAY_CONTROL)
                        .getMethod("destroyVirtualDisplay", IBinder.class)
                        .invoke(null, display);
            } else {
                SurfaceControl.class.getMethod("destroyDisplay", IBinder.class).invoke(null, display);
            }
        } catch (Throwable t) {
            Log.e(TAG, "destroyDisplay failed: " + describe(t));
        }
    }

    /**
     * Failures only log; the caller gets no signal.
     */
    public static void openTransaction() {
        invokeStatic("openTransaction");
    }

    public static void closeTransaction() {
        invokeStatic("closeTransaction");
    }

    /**
     * Warns and does nothing when display is null.
     */
    public static void setDisplaySurface(IBinder display, Surface surface) {
        applyDisplaySetting("setDisplaySurface",
                new Class<?>[]{IBinder.class, Surface.class}, display, surface);
    }

    /**
     * orientation and both rects are passed unchanged to the platform setter.
     */
    public static void setDisplayProjection(IBinder display, int orientation,
                                            Rect layerStackRect, Rect displayRect) {
        applyDisplaySetting("setDisplayProjection",
                new Class<?>[]{IBinder.class, int.class, Rect.class, Rect.class},
                display, orientation, layerStackRect, displayRect);
    }

    public static void setDisplayLayerStack(IBinder display, int layerStack) {
        applyDisplaySetting("setDisplayLayerStack",
                new Class<?>[]{IBinder.class, int.class}, display, layerStack);
    }

    /**
     * Finds a public no-argument SurfaceControl method by name and invokes it with a null
     * receiver.
     */
    private static void invokeStatic(String name) {
        try {
            SurfaceControl.class.getMethod(name).invoke(null);
        } catch (Throwable t) {
            Log.e(TAG, name + " failed: " + describe(t));
        }
    }

    /**
     * Uses the static SurfaceControl setter where the platform still has it, otherwise the same
     * setter on a SurfaceControl.Transaction that is applied at once.
     */
    private static void applyDisplaySetting(String name, Class<?>[] types, Object... args) {
        // In all three callers args[0] is the display token, so a null token stops here before any
        // reflection.
        if (args[0] == null) {
            Log.w(TAG, name + ": no display token");
            return;
        }
        try {
            // getMethod finds only public methods, and a match that is not static is treated as
            // absent.
            Method staticSetter = findStaticMethod(name, types);
            if (staticSetter != null) {
                staticSetter.invoke(null, args);
                return;
            }
            // The fallback applies this single setting at once in its own transaction.
            SurfaceControl.Transaction transaction = new SurfaceControl.Transaction();
            // If Transaction lacks the method too, the NoSuchMethodException is caught below and
            // only logged.
            SurfaceControl.Transaction.class.getMethod(name, types).invoke(transaction, args);
            transaction.apply();
        } catch (Throwable t) {
            Log.e(TAG, name + " failed: " + describe(t));
        }
    }

    /**
     * Returns null both when the method is missing and when it exists only as an instance method.
     */
    private static Method findStaticMethod(String name, Class<?>[] types) {
        try {
            Method method = SurfaceControl.class.getMethod(name, types);
            return Modifier.isStatic(method.getModifiers()) ? method : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Unwraps InvocationTargetException so the log shows the exception the platform method threw,
     * not the reflection wrapper.
     */
    private static String describe(Throwable t) {
        if (t instanceof InvocationTargetException && t.getCause() != null) {
            t = t.getCause();
        }
        return t.toString();
    }
}
