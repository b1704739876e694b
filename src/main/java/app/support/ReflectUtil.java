/*
 * Reflection helpers that resolve a method by name and parameter types and force it accessible.
 * They invoke it and rethrow the target's own exception instead of InvocationTargetException.
 * invokeVirtual and invokeQuietly resolve against the object's runtime class. invokeStatic and
 * invokeMethod take an explicit class. All lookups go through invokeMethod and all calls through
 * invokeResolved. CachedMethod resolves once at construction and can memoize the non-null result
 * of a no-argument static call.
 */
package app.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射辅助方法类
 */
public abstract class ReflectUtil {

    /**
     * 反射操作静态方法
     */
    public static Object invokeStatic(Class clazz, String method, Class[] argsType,
            Object[] args) {
        // A null receiver is what Method.invoke expects for a static method; an instance method
        // found here fails with NullPointerException.
        return invokeMethod(null, clazz, method, argsType, args);
    }

    /**
     * 反射操作对象方法
     */
    public static Object invokeMethod(Object obj, Class clazz, String method, Class[] argsType,
            Object[] args) {
        Method methodObj;
        try {
            // getDeclaredMethod sees any visibility but only methods declared on clazz itself; the
            // getMethod fallback adds inherited public methods. A non-public method declared in a
            // superclass is found by neither.
            methodObj = clazz.getDeclaredMethod(method, argsType);
        } catch (Throwable t) {
            try {
                methodObj = clazz.getMethod(method, argsType);
            } catch (Throwable t2) {
                // The first lookup's failure is discarded, and the second one's
                // NoSuchMethodException escapes unchecked.
                throw sneakyThrow(t2);
            }
        }
        return invokeResolved(obj, clazz, methodObj, args);
    }

    /**
     * 反射调用指定方法，需要传入Method对象和参数列表
     */
    public static Object invokeResolved(Object thisObject, Class clazz, Method method,
            Object[] args) {
        try {
            method.setAccessible(true);
            return method.invoke(thisObject, args);
        } catch (InvocationTargetException e) {
            // The target's Exceptions, checked ones included, are rethrown as-is and Errors are
            // rethrown directly. Any other Throwable subclass is wrapped.
            Throwable t = e.getTargetException();
            if (t instanceof Exception) {
                throw sneakyThrow(t);
            } else if (t instanceof Error) {
                throw (Error) t;
            } else {
                throw new RuntimeException(t);
            }
        } catch (Throwable t) {
            // Failures other than the target's own, such as IllegalAccessException or
            // IllegalArgumentException for mismatched args, also propagate unwrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * 反射调用对象的方法，对象为空时返回null
     */
    public static Object invokeVirtual(Object obj, String method, Class[] argsType, Object[] args) {
        if (obj == null) {
            return null;
        }
        // The lookup uses the concrete runtime class, so a subclass instance resolves its own
        // declared methods first.
        return invokeMethod(obj, obj.getClass(), method, argsType, args);
    }

    /**
     * 反射调用静默
     */
    public static Object invokeQuietly(Object obj, String method, Class[] argsType, Object[] args) {
        try {
            return invokeVirtual(obj, method, argsType, args);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 不声明地原样抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // At each call site T is inferred as RuntimeException, so a checked exception passes
        // without a throws clause. The RuntimeException return type only lets callers write
        // "throw".
        throw (T) t;
    }

    public final static class CachedMethod {
        private Method method = null;
        private volatile Object cachedResult = null;
        private Class targetClass;

        public CachedMethod(Class clazz, String method) {
            this(clazz, method, null);
        }

        public CachedMethod(Class clazz, String method, Class[] argsType) {
            targetClass = clazz;
            try {
                // Resolution happens once here, and later calls reuse the Method without another
                // lookup.
                this.method = clazz.getDeclaredMethod(method, argsType);
            } catch (Throwable t) {
                try {
                    this.method = targetClass.getMethod(method, argsType);
                } catch (NoSuchMethodException e) {
                    // Only NoSuchMethodException is converted to an Error; a SecurityException
                    // from getMethod propagates unchanged.
                    throw new NoSuchMethodError(e.getMessage());
                }
            }
        }

        public final Object getResult() {
            // Double-checked read of the volatile field. Because null is the "not yet computed"
            // marker, a method that returns null is invoked again on every call.
            if (cachedResult == null) {
                cachedResult = getResultInner();
            }
            return cachedResult;
        }

        private synchronized Object getResultInner() {
            if (cachedResult == null) {
                cachedResult = invokeNoArgs();
            }
            return cachedResult;
        }

        public final Object invokeNoArgs() {
            // Both arguments are null, so this only suits static methods without parameters.
            return invoke(null, null);
        }

        public final Object invokeWithArgs(Object[] args) {
            return invoke(null, args);
        }

        public final Object invoke(Object thisObject, Object[] args) {
            try {
                // As in invokeResolved, accessibility is forced so private and protected
                // methods run.
                method.setAccessible(true);
                return method.invoke(thisObject, args);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                // Unlike invokeResolved, a checked exception from the target is wrapped in
                // RuntimeException here.
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                } else if (t instanceof Error) {
                    throw (Error) t;
                } else {
                    throw new RuntimeException(t);
                }
            } catch (RuntimeException e) {
                // Rethrown here so the broader Exception clause below does not wrap runtime
                // failures.
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
