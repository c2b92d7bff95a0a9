/*
 * Clears references that the system InputMethodManager holds to views of an Activity being
 * destroyed. For each listed private field, it reads the value by reflection. It nulls the field
 * only when the value is a View whose context is this Activity, or an object whose getView()
 * returns such a View.
 */
package com.ss.android.newmedia.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public final class InputMethodManagerUtil {
    /**
     * A field missing on a given platform throws in getDeclaredField and is skipped by the catch,
     * so this list can name fields that do not exist everywhere.
     */
    private static final String[] VIEW_FIELDS = {"mCurRootView", "mServedView", "mNextServedView", "mLastSrvView"};

    private InputMethodManagerUtil() {
    }

    public static void tryFixMemoryLeakOnDestroy(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) {
            return;
        }
        for (String name : VIEW_FIELDS) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(manager);
                if (belongsTo(value, activity)) {
                    field.set(manager, null);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean belongsTo(Object value, Activity activity) throws Exception {
        if (value instanceof View) {
            // An identity comparison: a view whose context wraps the Activity, for example in a
            // ContextThemeWrapper, does not match and is left alone.
            return ((View) value).getContext() == activity;
        }
        if (value != null) {
            Object view = value.getClass().getMethod("getView").invoke(value);
            return view instanceof View && ((View) view).getContext() == activity;
        }
        return false;
    }
}
