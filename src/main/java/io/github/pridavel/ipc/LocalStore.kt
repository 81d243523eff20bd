/*
 * The module app's own storage, in SharedPreferences: the config under BridgeContract's keys, one
 * usage record per day key, the last sessions, the last heartbeat and a mirror of the host's timer.
 * Both the settings screen and BridgeProvider read and write through it.
 */
package io.github.pridavel.ipc

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import io.github.pridavel.core.logic.DisciplineEngine
import io.github.pridavel.core.model.DailyUsageRecord
import io.github.pridavel.core.model.HeartbeatInfo
import io.github.pridavel.core.model.ModuleConfig
import io.github.pridavel.core.model.SessionLogEntry
import io.github.pridavel.core.model.TimerSnapshot
import io.github.pridavel.core.model.UsageSummary

/**
 * Keeps two preference files. One holds the config. The other holds per-day counters as comma
 * strings under day_ keys, the session log as a semicolon list, heartbeat fields under hb_ keys,
 * and the mirrored timer. Config and timer pass through BridgeContract's Bundle codecs by copying
 * Boolean, Int, Long and String entries; other value types are skipped both ways. readConfig,
 * writeConfig and the three record methods that change counters are synchronized on the instance.
 * Writes use commit, so they are stored when the method returns.
 */
class LocalStore(context: Context) {
    private val configPrefs = context.getSharedPreferences(ModuleConfig.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The usage file's name is the config file's name plus "_usage".
     */
    private val usagePrefs = context.getSharedPreferences(ModuleConfig.PREFS_NAME + "_usage", Context.MODE_PRIVATE)

    /** Each stored value under its own key, as BridgeContract's decoders read it. */
    private fun toBundle(prefs: SharedPreferences): Bundle {
        val b = Bundle()
        for ((key, value) in prefs.all) {
            when (value) {
                is Boolean -> b.putBoolean(key, value)
                is Int -> b.putInt(key, value)
                is Long -> b.putLong(key, value)
                is String -> b.putString(key, value)
            }
        }
        return b
    }

    /**
     * Only keys in the bundle are written; keys already stored but absent from it keep their old
     * values.
     */
    private fun save(prefs: SharedPreferences, b: Bundle) {
        val edit = prefs.edit()
        for (key in b.keySet()) {
            when (val value = b.get(key)) {
                is Boolean -> edit.putBoolean(key, value)
                is Int -> edit.putInt(key, value)
                is Long -> edit.putLong(key, value)
                is String -> edit.putString(key, value)
            }
        }
        edit.commit()
    }

    @Synchronized
    fun readConfig(): ModuleConfig = BridgeContract.INSTANCE.bundleToConfig(toBundle(configPrefs))

    /** Saves the sanitized config with the next version number and returns what was saved. */
    @Synchronized
    fun writeConfig(config: ModuleConfig): ModuleConfig {
        // The version goes up by one from the stored value (1 when none), so a first save writes
        // version 2. sanitized runs on the copy that already carries the new version.
        val saved = config.copy(configVersion = readConfigVersion() + 1).sanitized()
        save(configPrefs, BridgeContract.INSTANCE.configToBundle(saved))
        return saved
    }

    fun readConfigVersion(): Long = configPrefs.getLong(BridgeContract.KEY_CONFIG_VERSION, 1L)

    /**
     * Reads the config on every call, so a changed reset hour applies at once.
     */
    private fun dayKey(nowWallMs: Long) = DisciplineEngine.computeDayKey(nowWallMs, readConfig().dayResetHour)

    private fun readDay(dayKey: String): DailyUsageRecord {
        // Values are passed positionally in the order writeDay joins them; a missing key gives an
        // empty record carrying only the day key.
        val parts = usagePrefs.getString("day_$dayKey", null)?.split(",")?.map { it.toInt() }
            ?: return DailyUsageRecord(dayKey)
        return DailyUsageRecord(dayKey, parts[0], parts[1], parts[2], parts[3])
    }

    private fun writeDay(r: DailyUsageRecord): DailyUsageRecord {
        // For example 3 blocks, 2 sessions, 25 minutes and 1 early end are stored as "3,2,25,1".
        val value = listOf(r.interceptedCount, r.sessionsCount, r.browsedMinutes, r.earlyEndedCount).joinToString(",")
        usagePrefs.edit().putString("day_${r.dayKey}", value).commit()
        return r
    }

    private fun writeTimer(snapshot: TimerSnapshot) = save(usagePrefs, BridgeContract.INSTANCE.timerToBundle(snapshot))

    fun readTodayUsage(nowWallMs: Long): DailyUsageRecord = readDay(dayKey(nowWallMs))

    @Synchronized
    fun recordIntercept(nowWallMs: Long): DailyUsageRecord {
        val r = readTodayUsage(nowWallMs)
        return writeDay(r.copy(interceptedCount = r.interceptedCount + 1))
    }

    @Synchronized
    fun recordSessionStart(nowWallMs: Long, snapshot: TimerSnapshot): DailyUsageRecord {
        // The timer is written before the counter. Each start adds one session, whatever its
        // length.
        writeTimer(snapshot)
        val r = readTodayUsage(nowWallMs)
        return writeDay(r.copy(sessionsCount = r.sessionsCount + 1))
    }

    @Synchronized
    fun recordSessionSettle(
        nowWallMs: Long,
        startedWallMs: Long,
        plannedMinutes: Int,
        actualMinutes: Int,
        endedEarly: Boolean,
        snapshot: TimerSnapshot,
    ): DailyUsageRecord {
        writeTimer(snapshot)
        // The new entry is put first and at most MAX_SESSIONS - 1 older ones are kept, so the log
        // holds the newest 20, newest first.
        val log = listOf("$startedWallMs,$plannedMinutes,$actualMinutes,$endedEarly") +
            usagePrefs.getString("sessions", "")!!.split(";").filter { it.isNotEmpty() }.take(MAX_SESSIONS - 1)
        usagePrefs.edit().putString("sessions", log.joinToString(";")).commit()
        // Minutes go to the day of the settle time, not of the start, so a session spanning the
        // reset hour counts on the later day.
        val r = readTodayUsage(nowWallMs)
        return writeDay(
            r.copy(
                browsedMinutes = r.browsedMinutes + actualMinutes,
                earlyEndedCount = r.earlyEndedCount + if (endedEarly) 1 else 0,
            )
        )
    }

    fun recordHeartbeat(info: HeartbeatInfo) {
        usagePrefs.edit()
            .putString("hb_name", info.versionName)
            .putLong("hb_code", info.versionCode)
            .putLong("hb_time", info.timestampMs)
            .putInt("hb_pid", info.pid)
            .commit()
    }

    /**
     * Today and the six days before it, newest first; the streak counts the days in a row, ending
     * today, that have a record and stayed within the daily minute cap.
     */
    fun readUsageSummary(nowWallMs: Long = System.currentTimeMillis()): UsageSummary {
        val config = readConfig()
        val days = (0 until 7).map { readDay(DisciplineEngine.computeDayKey(nowWallMs - it * DAY_MS, config.dayResetHour)) }
        var streak = 0
        // Capped at 365 days. A missing day_ key ends the count, even for today. A day exactly at
        // the cap still counts: with a 60-minute cap, today at 60 and yesterday at 70 give a
        // streak of 1.
        while (streak < 365) {
            val key = DisciplineEngine.computeDayKey(nowWallMs - streak * DAY_MS, config.dayResetHour)
            if (!usagePrefs.contains("day_$key") || readDay(key).browsedMinutes > config.dailyMaxMinutes) break
            streak++
        }
        // Each entry is "start,planned,actual,endedEarly", as recordSessionSettle writes it.
        val sessions = usagePrefs.getString("sessions", "")!!.split(";").filter { it.isNotEmpty() }.map {
            val p = it.split(",")
            SessionLogEntry(p[0].toLong(), p[1].toInt(), p[2].toInt(), p[3].toBoolean())
        }
        val heartbeat = HeartbeatInfo(
            usagePrefs.getString("hb_name", "") ?: "",
            usagePrefs.getLong("hb_code", 0L),
            usagePrefs.getLong("hb_time", 0L),
            usagePrefs.getInt("hb_pid", 0),
        )
        // The first of the seven days, offset zero, is today.
        return UsageSummary(days.first(), days, sessions, heartbeat, streak)
    }

    /**
     * The whole usage file is converted, day_ and session strings included; bundleToTimer picks
     * out the timer's own keys.
     */
    fun readMirroredTimer(): TimerSnapshot = BridgeContract.INSTANCE.bundleToTimer(toBundle(usagePrefs))

    private companion object {
        // A fixed 24-hour step; the summary steps back from now by multiples of it to reach
        // earlier day keys.
        const val DAY_MS = 24 * 3_600_000L
        const val MAX_SESSIONS = 20
    }
}
