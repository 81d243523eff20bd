/*
 * Logs to Logcat under the module tag, and for e and i also to the Xposed log, swallowing any
 * failure.
 */
package io.github.pridavel

import android.util.Log
import de.robv.android.xposed.XposedBridge
import io.github.pridavel.core.model.ModuleConfig

object XLog {
    fun d(msg: String) {
        runCatching { Log.d(ModuleConfig.LOG_TAG, msg) }
    }

    fun e(msg: String, throwable: Throwable? = null) {
        runCatching { Log.e(ModuleConfig.LOG_TAG, msg, throwable) }
        // The two sinks use separate blocks, so a failure in one still lets the other log.
        runCatching {
            XposedBridge.log("[PridaVel][E] $msg")
            if (throwable != null) XposedBridge.log(throwable)
        }
    }

    fun i(msg: String) {
        runCatching { Log.i(ModuleConfig.LOG_TAG, msg) }
        runCatching { XposedBridge.log("[PridaVel] $msg") }
    }
}
