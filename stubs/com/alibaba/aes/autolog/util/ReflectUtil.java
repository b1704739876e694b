// Stand-in for the AES autolog SDK's reflection helpers (com.alibaba.aes.autolog.util.ReflectUtil;
// the SDK is not served on Maven): class look-up by name, instance checks against classes that may
// be absent, field reads and no-argument calls.
package com.alibaba.aes.autolog.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectUtil {
    private ReflectUtil() {
    }

    /** The first of the named classes that can be loaded, or null. */
    public static Class<?> getCurrentClass(String[] classNames) {
        if (classNames == null) {
            return null;
        }
        for (String name : classNames) {
            try {
                return Class.forName(name);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** Whether obj is an instance of any of the named classes that can be loaded. */
    public static boolean isInstance(Object obj, String... classNames) {
        if (obj == null || classNames == null) {
            return false;
        }
        for (String name : classNames) {
            Class<?> clazz = getCurrentClass(new String[]{name});
            if (clazz != null && clazz.isInstance(obj)) {
                return true;
            }
        }
        return false;
    }

    /** The value of the first of the named fields declared by clazz (or a superclass), or null. */
    public static Object findField(Class<?> clazz, Object obj, String... fieldNames) {
        if (clazz == null || fieldNames == null) {
            return null;
        }
        for (String name : fieldNames) {
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(obj);
                } catch (NoSuchFieldException e) {
                    // try the superclass
                } catch (Throwable e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The result of obj's no-argument method methodName, or null when it can't be called. */
    public static Object callMethod(Object obj, String methodName) {
        if (obj == null || methodName == null) {
            return null;
        }
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method.invoke(obj);
            } catch (NoSuchMethodException e) {
                // try the superclass
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }
}
