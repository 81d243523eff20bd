/*
 * The module's entry point, named in assets/xposed_init: in the host app's process it installs the
 * audio silencer, the bottom-bar guard and the feed guard.
 */
package io.github.pridavel

import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.callbacks.XC_LoadPackage
import io.github.pridavel.core.model.ModuleConfig
import io.github.pridavel.hook.XhsAudioSilencer
import io.github.pridavel.hook.XhsBottomBarGuard
import io.github.pridavel.hook.XhsFeedGuard

class XposedEntry : IXposedHookLoadPackage {
    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        if (lpparam.packageName != ModuleConfig.TARGET_PACKAGE) return
        val audio = XhsAudioSilencer().apply { install() }
        val bottomBar = XhsBottomBarGuard().apply { install() }
        XhsFeedGuard(audio, bottomBar).install(lpparam.classLoader)
        XLog.i("模块已加载: ${lpparam.packageName}")
    }
}
