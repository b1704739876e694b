/*
 * Answers fragment questions through reflection, so one code path serves platform, support-library
 * and AndroidX fragments without a compile-time dependence on any of them. isFragment tests the
 * object against whichever of the three fragment classes can be loaded. isFragmentVisible combines
 * the reflective getters below for the fragment and, when one is found, its parent. Each getter
 * returns false when its reflective call fails.
 */
package com.alibaba.aes.autolog.util;

import java.lang.reflect.Method;

public class AESFragmentUtils {

    public static boolean isFragment(Object fragment) {
        if (fragment == null) {
            return false;
        }

        Class<?> appClass = null;
        try {
            appClass = Class.forName("android.app.Fragment");
        } catch (Exception ex) {
        }

        Class<?> v4Class = null;
        try {
            v4Class = Class.forName("android.support.v4.app.Fragment");
        } catch (Exception ex) {
        }

        Class<?> compatFragmentClass = null;
        try {
            compatFragmentClass = Class.forName("androidx.fragment.app.Fragment");
        } catch (Exception ex) {
        }

        // When none of the three classes is on the classpath, no object can be a fragment.
        if (v4Class == null && compatFragmentClass == null && appClass == null) {
            return false;
        }

        try {
            if ((v4Class != null && v4Class.isInstance(fragment))
                    || (compatFragmentClass != null && compatFragmentClass.isInstance(fragment))
                    || (appClass != null && appClass.isInstance(fragment))) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public static boolean isFragmentVisible(Object fragment) {
        Object parentFragment = null;
        try {
            // If getParentFragment is missing or throws, parentFragment stays null and the
            // fragment is judged on its own.
            Method method = fragment.getClass().getMethod("getParentFragment");
            parentFragment = method.invoke(fragment);
        } catch (Exception ex) {
        }

        try {
            if (parentFragment == null) {
                // Visible means not hidden, user-visible hint true and resumed. For example, a
                // resumed ViewPager page whose hint is false counts as not visible.
                if (!fragmentIsHidden(fragment) && fragmentGetUserVisibleHint(fragment) && fragmentIsResumed(fragment)) {
                    return true;
                }
            } else {
                // A nested fragment must also have a parent meeting the same three conditions;
                // only one parent level is checked.
                if (!fragmentIsHidden(fragment) && fragmentGetUserVisibleHint(fragment) && fragmentIsResumed(fragment)
                        && !fragmentIsHidden(parentFragment) && fragmentGetUserVisibleHint(parentFragment) && fragmentIsResumed(parentFragment)) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * A failed call yields false here, which counts as not visible. In fragmentIsHidden, the same
     * default counts as not hidden.
     */
    public static boolean fragmentGetUserVisibleHint(Object fragment) {
        boolean result = false;
        try {
            Method method = fragment.getClass().getMethod("getUserVisibleHint");
            result = (boolean) method.invoke(fragment);
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean fragmentIsHidden(Object fragment) {
        boolean result = false;
        try {
            Method method = fragment.getClass().getMethod("isHidden");
            result = (boolean) method.invoke(fragment);
        } catch (Exception ex) {
        }
        return result;
    }

    public static boolean fragmentIsResumed(Object fragment) {
        boolean result = false;
        try {
            Method method = fragment.getClass().getMethod("isResumed");
            result = (boolean) method.invoke(fragment);
        } catch (Exception ex) {
        }
        return result;
    }
}
