package io.github.pridavel

import android.util.Log
import de.robv.android.xposed.XposedBridge

object XLog {
    fun d(msg: String) {
        runCatching { Log.d("PridaVel", msg) }
    }

    fun e(msg: String, throwable: Throwable? = null) {
        runCatching { Log.e("PridaVel", msg, throwable) }
        runCatching {
            XposedBridge.log("[PridaVel][E] $msg")
            if (throwable != null) XposedBridge.log(throwable)
        }
    }

    fun i(msg: String) {
        runCatching { Log.i("PridaVel", msg) }
        runCatching { XposedBridge.log("[PridaVel] $msg") }
    }
}
