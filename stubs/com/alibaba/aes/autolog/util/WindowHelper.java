// Stand-in for the AES autolog SDK's window helper (com.alibaba.aes.autolog.util.WindowHelper; the
// SDK is not served on Maven): the process's window root views (read from the framework's
// WindowManagerGlobal by reflection), ordered by window layer, and what kind of window a root is.
package com.alibaba.aes.autolog.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class WindowHelper {
    private WindowHelper() {
    }

    /** Whether the class is a window's decor view (PhoneWindow's DecorView on every version). */
    public static boolean isDecorView(Class<?> viewClass) {
        return viewClass != null && viewClass.getName().endsWith("DecorView");
    }

    /** The root views of the windows now attached, in the order they were added. */
    public static List<View> getCurrentWindowViews() {
        List<View> views = new ArrayList<View>();
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Method getInstance = globalClass.getMethod("getInstance");
            Object global = getInstance.invoke(null);
            Field field = globalClass.getDeclaredField("mViews");
            field.setAccessible(true);
            Object roots = field.get(global);
            if (roots instanceof List) {
                for (Object root : (List<?>) roots) {
                    if (root instanceof View) {
                        views.add((View) root);
                    }
                }
            } else if (roots instanceof View[]) {
                Collections.addAll(views, (View[]) roots);
            }
        } catch (Throwable ignored) {
        }
        return views;
    }

    /** The window root views, lowest window type first (activities before dialogs and popups). */
    public static List<View> getSortedWindowViews() {
        List<View> views = getCurrentWindowViews();
        Collections.sort(views, new Comparator<View>() {
            @Override
            public int compare(View a, View b) {
                return Integer.compare(windowType(a), windowType(b));
            }
        });
        return views;
    }

    /** Whether the window root belongs to a dialog or a popup window rather than an activity. */
    public static boolean isDialogOrPopupWindow(View root) {
        if (root == null) {
            return false;
        }
        int type = windowType(root);
        return type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                && type >= WindowManager.LayoutParams.FIRST_APPLICATION_WINDOW
                && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
    }

    private static int windowType(View root) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        if (params instanceof WindowManager.LayoutParams) {
            return ((WindowManager.LayoutParams) params).type;
        }
        return WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }
}
