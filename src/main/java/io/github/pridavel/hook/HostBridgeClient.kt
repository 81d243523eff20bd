/*
 * Keeps the host-process copy of module state (config, today's usage and the session timer) and
 * exchanges it with the module app through ContentResolver.call on BridgeContract.AUTHORITY_URI.
 * attachContext must run first. Until it stores a context, every method that talks to the provider
 * returns without doing so. Attaching restores the timer from host SharedPreferences and forces a
 * config pull and a heartbeat. refreshConfigIfNeeded polls cheaply by version number and also
 * triggers the throttled heartbeat. Session start and settle update memory first, then host prefs,
 * then the module app, and each reply refreshes todayUsage; IPC and storage errors are caught and
 * leave the previous values in place.
 */
package io.github.pridavel.hook

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import io.github.pridavel.XLog
import io.github.pridavel.core.logic.DisciplineEngine
import io.github.pridavel.core.model.DailyUsageRecord
import io.github.pridavel.core.model.ModuleConfig
import io.github.pridavel.core.model.TimerSnapshot
import io.github.pridavel.ipc.BridgeContract

/**
 * 小红书进程内 Hook 专用的 IPC 客户端，通过 ContentProvider 与模块 App 通信。
 *
 * 计时状态持久化：会话结算/启动时将 TimerSnapshot 写入小红书自身的 SharedPreferences
 * （xhs_focus_timer_v2），进程重启后从中恢复。
 */
object HostBridgeClient {
    /**
     * Set once by attachContext, to the application context when there is one. While it is null,
     * the IPC methods do nothing.
     */
    @Volatile var appContext: Context? = null
        private set

    /**
     * Starts as defaults and is replaced whole on each successful getConfig. Its dayResetHour
     * picks the day key used when usage replies are decoded.
     */
    @Volatile var config: ModuleConfig = ModuleConfig()
        private set

    /** 计时快照（会话开始、浏览令牌、冷却）——供 Hook 读取。 */
    @Volatile var timerSnapshot: TimerSnapshot = TimerSnapshot()
        private set

    /**
     * Holds an empty day key until the first usage reply arrives. It is then overwritten by
     * replies to getTodayUsage, reportIntercept and both session reports.
     */
    @Volatile var todayUsage: DailyUsageRecord = DailyUsageRecord("")
        private set

    /**
     * -1 means no config has been loaded yet. That disables both the poll throttle and the
     * getVersion shortcut, so the next refresh fetches the full config.
     */
    @Volatile private var lastLoadedVersion: Long = -1L
    /**
     * These stamps use elapsedRealtime, so the throttles ignore wall-clock changes. A value of 0
     * lets the first non-forced call through once uptime exceeds the interval.
     */
    @Volatile private var lastHeartbeatMono = 0L
    @Volatile private var lastInterceptReportMono = 0L
    @Volatile private var lastVersionPollMono = 0L
    private const val HEARTBEAT_INTERVAL_MS = 15_000L
    private const val VERSION_POLL_INTERVAL_MS = 1500L
    private const val INTERCEPT_THROTTLE_MS = 3000L
    /**
     * Each key maps to exactly one TimerSnapshot field. The load and persist functions must use
     * the same key per field, or restored fields read back as their defaults.
     */
    private const val HOST_TIMER_PREFS = "xhs_focus_timer_v2"
    private const val K_SETTLED = "st"
    private const val K_STARTED_WALL = "sw"
    private const val K_STARTED_MONO = "sm"
    private const val K_BROWSE_WALL = "bw"
    private const val K_BROWSE_MONO = "bm"
    private const val K_CD_WALL = "cw"
    private const val K_CD_MONO = "cm"
    private const val K_PLANNED = "pm"

    /**
     * Limits the disk read to once per process. It is set before the read, so a failed read is not
     * retried.
     */
    @Volatile private var timerLoadedFromDisk = false

    /** 从小红书自身 SharedPreferences 加载计时快照（进程重启后恢复）。 */
    private fun loadTimerFromHostPrefs(ctx: Context) {
        if (timerLoadedFromDisk) return
        timerLoadedFromDisk = true
        try {
            val sp = ctx.getSharedPreferences(HOST_TIMER_PREFS, Context.MODE_PRIVATE)
            // Missing keys read as 0 and settled reads as true. A process with no saved state
            // therefore restores a settled timer with all timestamps zero.
            val snap = TimerSnapshot(
                sessionStartedWallMs = sp.getLong(K_STARTED_WALL, 0L),
                sessionStartedElapsedMs = sp.getLong(K_STARTED_MONO, 0L),
                browseUntilWallMs = sp.getLong(K_BROWSE_WALL, 0L),
                browseUntilElapsedMs = sp.getLong(K_BROWSE_MONO, 0L),
                cooldownUntilWallMs = sp.getLong(K_CD_WALL, 0L),
                cooldownUntilElapsedMs = sp.getLong(K_CD_MONO, 0L),
                plannedMinutes = sp.getInt(K_PLANNED, 0),
                settled = sp.getBoolean(K_SETTLED, true),
            )
            timerSnapshot = snap
        } catch (_: Throwable) {}
    }

    /** 将计时快照写入小红书自身 SharedPreferences（仅会话变更时调用）。 */
    private fun persistTimerToHostPrefs(ctx: Context, snap: TimerSnapshot) {
        try {
            // apply() schedules the disk write asynchronously. Callers have already set
            // timerSnapshot in memory before this runs.
            ctx.getSharedPreferences(HOST_TIMER_PREFS, Context.MODE_PRIVATE).edit()
                .putLong(K_STARTED_WALL, snap.sessionStartedWallMs)
                .putLong(K_STARTED_MONO, snap.sessionStartedElapsedMs)
                .putLong(K_BROWSE_WALL, snap.browseUntilWallMs)
                .putLong(K_BROWSE_MONO, snap.browseUntilElapsedMs)
                .putLong(K_CD_WALL, snap.cooldownUntilWallMs)
                .putLong(K_CD_MONO, snap.cooldownUntilElapsedMs)
                .putInt(K_PLANNED, snap.plannedMinutes)
                .putBoolean(K_SETTLED, snap.settled)
                .apply()
        } catch (_: Throwable) {}
    }

    fun attachContext(ctx: Context?) {
        if (ctx == null) return
        // The application context is preferred so a short-lived Activity context is not held in
        // this static field.
        val c = ctx.applicationContext ?: ctx
        // Only the first non-null context attaches. Later calls are ignored, so the restore,
        // forced config pull and heartbeat happen once per process.
        if (appContext == null) {
            // This must be assigned before the two calls below, because they read appContext and
            // return early while it is null.
            appContext = c
            loadTimerFromHostPrefs(c)
            refreshConfigIfNeeded(force = true)
            reportHeartbeatIfDue(force = true)
        }
    }

    private fun reportHeartbeatIfDue(force: Boolean) {
        val ctx = appContext ?: return
        val now = SystemClock.elapsedRealtime()
        // Non-forced heartbeats go out at most every 15 s. Example: last sent at 100000 ms, a call
        // at 110000 is skipped (10000 < 15000) and a call at 115000 sends.
        if (!force && now - lastHeartbeatMono < HEARTBEAT_INTERVAL_MS) return
        // The stamp is updated before the call, so a failing provider is tried again only after
        // another full interval.
        lastHeartbeatMono = now
        try {
            val pkg = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            val args = Bundle().apply {
                putString(BridgeContract.KEY_HOST_VERSION_NAME, pkg.versionName ?: "")
                putLong(BridgeContract.KEY_HOST_VERSION_CODE, pkg.longVersionCode)
                putInt(BridgeContract.KEY_HOST_PID, android.os.Process.myPid())
                putLong(BridgeContract.KEY_TIMESTAMP_MS, System.currentTimeMillis())
            }
            ctx.contentResolver.call(
                BridgeContract.AUTHORITY_URI, BridgeContract.METHOD_REPORT_HEARTBEAT, null, args,
            )
        } catch (_: Throwable) {}
    }

    /**
     * 节流（3 秒）上报一次拦截，并用返回结果刷新今日用量。
     */
    fun reportInterceptIfDue() {
        val ctx = appContext ?: return
        val now = SystemClock.elapsedRealtime()
        // Calls within 3 s of the last report are dropped, so a burst of intercepts sends one
        // report per window.
        if (now - lastInterceptReportMono < INTERCEPT_THROTTLE_MS) return
        lastInterceptReportMono = now
        try {
            val b = ctx.contentResolver.call(
                BridgeContract.AUTHORITY_URI, BridgeContract.METHOD_REPORT_INTERCEPT, null, null,
            )
            // The reply is decoded as today's usage under the day key for the current time and
            // config.dayResetHour. A null reply keeps the old value.
            if (b != null) {
                todayUsage = BridgeContract.INSTANCE.bundleToUsage(
                    b, DisciplineEngine.computeDayKey(System.currentTimeMillis(), config.dayResetHour),
                )
            }
        } catch (_: Throwable) {}
    }

    /**
     * 拉取最新配置；版本号未变则跳过整包 Bundle 解析。
     * @param force 跳过节流与版本比对，强制拉取。
     * @return 配置有变化时为 true。
     */
    fun refreshConfigIfNeeded(force: Boolean = false): Boolean {
        val ctx = appContext ?: return false
        val now = SystemClock.elapsedRealtime()
        // Once a config exists, non-forced polls are limited to one per 1.5 s. Before the first
        // load (version -1), every call goes through.
        if (!force && lastLoadedVersion >= 0L && now - lastVersionPollMono < VERSION_POLL_INTERVAL_MS) {
            return false
        }
        lastVersionPollMono = now
        // Each poll that passes the throttle also gives the heartbeat a chance to fire, subject to
        // its own 15 s limit.
        reportHeartbeatIfDue(force = false)
        try {
            val cr = ctx.contentResolver
            // Cheap path: fetch only config_version and stop if it equals the loaded one. A null
            // reply or missing key yields -1, which never equals a loaded version here, so the
            // full config is fetched.
            if (!force && lastLoadedVersion >= 0L) {
                val vb = cr.call(BridgeContract.AUTHORITY_URI, BridgeContract.METHOD_GET_VERSION, null, null)
                val ver = vb?.getLong(BridgeContract.KEY_CONFIG_VERSION, -1L) ?: -1L
                if (ver == lastLoadedVersion) return false
            }
            val bundle = cr.call(BridgeContract.AUTHORITY_URI, BridgeContract.METHOD_GET_CONFIG, null, null)
            if (bundle != null) {
                val newConfig = BridgeContract.INSTANCE.bundleToConfig(bundle)
                // Also true when only the version number moved while the content compared equal.
                val changed = newConfig != config || newConfig.configVersion != lastLoadedVersion
                config = newConfig
                lastLoadedVersion = newConfig.configVersion
                // Today's usage is fetched again after every successful config pull, whether or
                // not the config changed, using the new dayResetHour.
                refreshTodayUsageLocked(ctx)
                if (changed) {
                    XLog.i(
                        "配置同步完成 ver=${newConfig.configVersion} master=${newConfig.masterEnabled} " +
                            "allowFollow=${newConfig.allowFollowTab} adaptive=${newConfig.adaptiveOverlayTheme} " +
                            "hideBottom=${newConfig.hideMarketTab}/${newConfig.hidePostButton}/${newConfig.hideMessagesTab}",
                    )
                }
                return changed
            }
            return false
        } catch (e: Throwable) {
            // Only forced pulls log the failure. config keeps its previous value, which is the
            // defaults if nothing was ever loaded.
            if (force) XLog.d("拉取配置失败（将使用默认配置）: ${e.message}")
            return false
        }
    }

    private fun refreshTodayUsageLocked(ctx: Context) {
        try {
            val b = ctx.contentResolver.call(BridgeContract.AUTHORITY_URI, BridgeContract.METHOD_GET_TODAY_USAGE, null, null)
            if (b != null) {
                todayUsage = BridgeContract.INSTANCE.bundleToUsage(
                    b, DisciplineEngine.computeDayKey(System.currentTimeMillis(), config.dayResetHour),
                )
            }
        } catch (_: Throwable) {}
    }

    /** 把"会话开始"变更写入内存 + 模块 App + 小红书自身 SharedPreferences。 */
    fun saveTimerOnSessionStart(snap: TimerSnapshot) {
        // Memory is updated even when not attached, so hooks in this process see the new session
        // at once.
        timerSnapshot = snap
        val ctx = appContext ?: return
        // Host prefs are written before the IPC, so the snapshot survives a restart even if the
        // module app does not answer.
        persistTimerToHostPrefs(ctx, snap)
        try {
            val b = ctx.contentResolver.call(
                BridgeContract.AUTHORITY_URI, BridgeContract.METHOD_REPORT_SESSION_START,
                null, BridgeContract.INSTANCE.timerToBundle(snap),
            )
            if (b != null) {
                todayUsage = BridgeContract.INSTANCE.bundleToUsage(b, DisciplineEngine.computeDayKey(System.currentTimeMillis(), config.dayResetHour))
            }
        } catch (_: Throwable) {}
    }

    /** 把"会话结算"变更写入内存 + 模块 App + 小红书自身 SharedPreferences。 */
    fun saveTimerOnSessionSettle(
        snap: TimerSnapshot,
        startedWallMs: Long,
        plannedMinutes: Int,
        actualMinutes: Int,
        endedEarly: Boolean,
    ) {
        timerSnapshot = snap
        val ctx = appContext ?: return
        persistTimerToHostPrefs(ctx, snap)
        try {
            // The settle request is the timer bundle plus this session's start time, planned and
            // actual minutes, and whether it ended early.
            val b = BridgeContract.INSTANCE.timerToBundle(snap).apply {
                putLong(BridgeContract.KEY_STARTED_WALL_MS, startedWallMs)
                putInt(BridgeContract.KEY_PLANNED_MIN, plannedMinutes)
                putInt(BridgeContract.KEY_ACTUAL_MIN, actualMinutes)
                putBoolean(BridgeContract.KEY_ENDED_EARLY, endedEarly)
            }
            val r = ctx.contentResolver.call(
                BridgeContract.AUTHORITY_URI, BridgeContract.METHOD_REPORT_SESSION_SETTLE, null, b,
            )
            if (r != null) {
                todayUsage = BridgeContract.INSTANCE.bundleToUsage(r, DisciplineEngine.computeDayKey(System.currentTimeMillis(), config.dayResetHour))
            }
        } catch (_: Throwable) {}
    }
}
