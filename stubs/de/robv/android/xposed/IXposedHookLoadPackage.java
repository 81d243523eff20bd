/*
 * Stand-in for the Xposed framework's IXposedHookLoadPackage (not the real framework): the entry
 * point that the framework calls for each loaded app.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
