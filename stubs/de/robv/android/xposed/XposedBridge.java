/*
 * Stand-in for the Xposed framework's XposedBridge (not the real framework). It records each hook
 * by class and method name ("<init>" for constructors); the host side, played by the start example
 * and tests, calls invokeHooked, which runs the before-hooks, the original method, then the
 * after-hooks, as the framework does around a hooked call.
 */
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;

public final class XposedBridge {
    private static final Map<String, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {
    }

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static void log(Throwable t) {
        Log.e("Xposed", Log.getStackTraceString(t));
    }

    public static synchronized List<XC_MethodHook> hookAllMethods(Class<?> clazz, String name, XC_MethodHook hook) {
        List<XC_MethodHook> list = HOOKS.computeIfAbsent(clazz.getName() + "#" + name, k -> new ArrayList<>());
        list.add(hook);
        return list;
    }

    public static List<XC_MethodHook> hookAllConstructors(Class<?> clazz, XC_MethodHook hook) {
        return hookAllMethods(clazz, "<init>", hook);
    }

    /** Runs the hooks recorded for the method on thisObject's class or a superclass around original. */
    public static Object invokeHooked(Class<?> declaring, String name, Object thisObject, Object[] args,
                                      Callable<Object> original) throws Throwable {
        List<XC_MethodHook> hooks = new ArrayList<>();
        for (Class<?> c = declaring; c != null; c = c.getSuperclass()) {
            List<XC_MethodHook> found = HOOKS.get(c.getName() + "#" + name);
            if (found != null) hooks.addAll(found);
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook h : hooks) h.beforeHookedMethod(param);
        param.setResult(original.call());
        for (XC_MethodHook h : hooks) h.afterHookedMethod(param);
        return param.getResult();
    }

    /** Calls a method by reflection with the hooks around it, as a hooked method runs under Xposed. */
    public static Object invokeHooked(Object thisObject, String name, Object... args) throws Throwable {
        Method m = XposedHelpers.findMethod(thisObject.getClass(), name, args);
        Object[] hookedArgs = args.clone();
        return invokeHooked(m.getDeclaringClass(), name, thisObject, hookedArgs, () -> m.invoke(thisObject, hookedArgs));
    }

    /** Runs the constructor hooks after a host object is built. */
    public static <T> T constructHooked(Class<T> clazz, Object thisObject, Object... args) throws Throwable {
        invokeHooked(clazz, "<init>", thisObject, args, () -> null);
        return clazz.cast(thisObject);
    }

}
