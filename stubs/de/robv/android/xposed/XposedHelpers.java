/*
 * Stand-in for the Xposed framework's XposedHelpers (not the real framework): reflective class
 * lookup and method calls. callMethod goes through XposedBridge.invokeHooked, so hooks on the
 * called method run, as under the real framework.
 */
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class XposedHelpers {
    private XposedHelpers() {
    }

    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    static Method findMethod(Class<?> clazz, String name, Object[] args) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "#" + name);
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        try {
            return XposedBridge.invokeHooked(obj, methodName, args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
