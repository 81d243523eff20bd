/*
 * The gate and session rules. evaluateGate checks, in order: master switch, a running browse
 * session, timer off (permanent block), curfew window, daily minute and session caps, the cooldown
 * after the last session; otherwise the feed waits for a session to be started. Remaining times
 * follow the elapsed-realtime clock while it is still the one the session began on (no reboot),
 * and the wall clock otherwise.
 */
package io.github.pridavel.core.logic

import io.github.pridavel.core.model.BlockReason
import io.github.pridavel.core.model.DailyUsageRecord
import io.github.pridavel.core.model.GateDecision
import io.github.pridavel.core.model.ModuleConfig
import io.github.pridavel.core.model.TimerSnapshot
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DisciplineEngine {

    data class SettleResult(val updatedSnapshot: TimerSnapshot, val actualMinutes: Int)

    fun currentMinuteOfDay(nowWallMs: Long): Int {
        val cal = Calendar.getInstance().apply { timeInMillis = nowWallMs }
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }

    /** The day runs from dayResetHour to dayResetHour, so 02:00 with reset hour 4 is still yesterday. */
    fun computeDayKey(nowWallMs: Long, dayResetHour: Int): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(nowWallMs - dayResetHour * 3_600_000L))

    private fun remainingMs(untilWall: Long, untilElapsed: Long, s: TimerSnapshot, nowWall: Long, nowElapsed: Long): Long {
        val sameBoot = s.sessionStartedElapsedMs in 1..nowElapsed && untilElapsed > 0L
        return (if (sameBoot) untilElapsed - nowElapsed else untilWall - nowWall).coerceAtLeast(0L)
    }

    fun browseRemainingMs(snapshot: TimerSnapshot, nowWallMs: Long, nowElapsedMs: Long): Long {
        if (snapshot.settled || snapshot.browseUntilWallMs <= 0L) return 0L
        return remainingMs(snapshot.browseUntilWallMs, snapshot.browseUntilElapsedMs, snapshot, nowWallMs, nowElapsedMs)
    }

    private fun cooldownRemainingMs(snapshot: TimerSnapshot, nowWallMs: Long, nowElapsedMs: Long): Long {
        if (snapshot.cooldownUntilWallMs <= 0L) return 0L
        return remainingMs(snapshot.cooldownUntilWallMs, snapshot.cooldownUntilElapsedMs, snapshot, nowWallMs, nowElapsedMs)
    }

    private fun inCurfew(config: ModuleConfig, minuteOfDay: Int): Boolean {
        val start = config.curfewStartMinute
        val end = config.curfewEndMinute
        // A start later than the end wraps past midnight, e.g. 23:00 to 07:00.
        return if (start <= end) minuteOfDay in start until end else minuteOfDay >= start || minuteOfDay < end
    }

    fun evaluateGate(
        config: ModuleConfig,
        snapshot: TimerSnapshot,
        usage: DailyUsageRecord,
        nowWallMs: Long,
        nowElapsedMs: Long,
        minuteOfDay: Int,
    ): GateDecision {
        if (!config.masterEnabled) return GateDecision.Allow(isFromTimer = false)
        if (!config.permanentBlockMode && browseRemainingMs(snapshot, nowWallMs, nowElapsedMs) > 0L) {
            return GateDecision.Allow(isFromTimer = true)
        }
        // Counters of another day read as zero until the provider reports the new day.
        val dayKey = computeDayKey(nowWallMs, config.dayResetHour)
        val today = if (usage.dayKey == dayKey) usage else DailyUsageRecord(dayKey)
        fun block(reason: BlockReason, cooldownMs: Long = 0L, curfew: String? = null) = GateDecision.Block(
            reason, today.interceptedCount, today.browsedMinutes, config.dailyMaxMinutes,
            cooldownMs, curfew, today.sessionsCount, config.dailyMaxSessions,
        )
        if (config.permanentBlockMode) return block(BlockReason.TIMER_DISABLED)
        if (config.curfewEnabled && inCurfew(config, minuteOfDay)) {
            val window = TimeFormatter.formatClockMinute(config.curfewStartMinute) + "–" +
                TimeFormatter.formatClockMinute(config.curfewEndMinute)
            return block(BlockReason.CURFEW, curfew = window)
        }
        if (config.dailyLimitEnabled && today.browsedMinutes >= config.dailyMaxMinutes) {
            return block(BlockReason.DAILY_MINUTES_EXCEEDED)
        }
        if (config.dailyLimitEnabled && today.sessionsCount >= config.dailyMaxSessions) {
            return block(BlockReason.DAILY_SESSIONS_EXCEEDED)
        }
        val cooldown = cooldownRemainingMs(snapshot, nowWallMs, nowElapsedMs)
        if (cooldown > 0L) return block(BlockReason.COOLDOWN, cooldownMs = cooldown)
        return block(BlockReason.READY_TO_BROWSE)
    }

    /**
     * Clamps the request to 1..maxSessionMinutes and, with the daily limit on, to the minutes left
     * today; the cooldown is planned to follow the session's end.
     */
    fun startSession(
        config: ModuleConfig,
        requestedMinutes: Int,
        usage: DailyUsageRecord,
        nowWallMs: Long,
        nowElapsedMs: Long,
    ): Pair<TimerSnapshot, Int> {
        var minutes = requestedMinutes.coerceIn(1, config.maxSessionMinutes)
        if (config.dailyLimitEnabled) {
            minutes = minutes.coerceAtMost((config.dailyMaxMinutes - usage.browsedMinutes).coerceAtLeast(1))
        }
        val browseMs = minutes * 60_000L
        val cooldownMs = config.cooldownMinutes * 60_000L
        val snapshot = TimerSnapshot(
            sessionStartedWallMs = nowWallMs,
            sessionStartedElapsedMs = nowElapsedMs,
            browseUntilWallMs = nowWallMs + browseMs,
            browseUntilElapsedMs = nowElapsedMs + browseMs,
            cooldownUntilWallMs = nowWallMs + browseMs + cooldownMs,
            cooldownUntilElapsedMs = nowElapsedMs + browseMs + cooldownMs,
            plannedMinutes = minutes,
            settled = false,
        )
        return snapshot to minutes
    }

    /**
     * Ends the session now (ended early, with time left) or at its planned end (ran out); the
     * cooldown starts at that end. Actual minutes round a started minute up, capped at the plan.
     */
    fun settleSession(
        config: ModuleConfig,
        snapshot: TimerSnapshot,
        nowWallMs: Long,
        nowElapsedMs: Long,
        @Suppress("UNUSED_PARAMETER") endedEarly: Boolean,
    ): SettleResult {
        val left = browseRemainingMs(snapshot, nowWallMs, nowElapsedMs)
        val usedMs = (snapshot.plannedMinutes * 60_000L - left).coerceAtLeast(0L)
        val actual = ((usedMs + 59_999L) / 60_000L).toInt().coerceAtMost(snapshot.plannedMinutes)
        val cooldownMs = config.cooldownMinutes * 60_000L
        // A session that ran out keeps its planned end and cooldown; one ended early ends now.
        val settled = if (left == 0L) snapshot.copy(settled = true) else snapshot.copy(
            browseUntilWallMs = nowWallMs,
            browseUntilElapsedMs = nowElapsedMs,
            cooldownUntilWallMs = nowWallMs + cooldownMs,
            cooldownUntilElapsedMs = nowElapsedMs + cooldownMs,
            settled = true,
        )
        return SettleResult(settled, actual)
    }
}
