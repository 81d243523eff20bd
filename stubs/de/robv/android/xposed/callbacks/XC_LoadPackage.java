/*
 * Stand-in for the Xposed framework's XC_LoadPackage (not the real framework): carries the loaded
 * app's package name and class loader to IXposedHookLoadPackage.
 */
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    private XC_LoadPackage() {
    }

    public static final class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
