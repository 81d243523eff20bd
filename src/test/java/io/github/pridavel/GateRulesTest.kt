/*
 * Plain JUnit tests of DisciplineEngine, run without Robolectric. They cover gate decisions for
 * curfew, sessions, cooldown, daily caps and the master and timer switches, plus day keys. Each
 * gate call takes both a wall-clock time and an elapsed-time counter. The minute of day is derived
 * from the wall time, so curfew cases change only now.
 */
package io.github.pridavel

import io.github.pridavel.core.logic.DisciplineEngine
import io.github.pridavel.core.model.BlockReason
import io.github.pridavel.core.model.DailyUsageRecord
import io.github.pridavel.core.model.GateDecision
import io.github.pridavel.core.model.ModuleConfig
import io.github.pridavel.core.model.TimerSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class GateRulesTest {
    /**
     * Local wall time on one fixed day, with seconds and milliseconds zeroed, so results do not
     * depend on when the test runs.
     */
    private fun at(hour: Int, minute: Int): Long =
        Calendar.getInstance().apply { set(2026, 11, 24, hour, minute, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    private fun gate(config: ModuleConfig, snapshot: TimerSnapshot, usage: DailyUsageRecord, now: Long, elapsed: Long) =
        DisciplineEngine.evaluateGate(config, snapshot, usage, now, elapsed, DisciplineEngine.currentMinuteOfDay(now))

    /**
     * Casts to Block, so an Allow fails the test with a cast exception.
     */
    private fun reason(d: GateDecision) = (d as GateDecision.Block).reason

    @Test
    fun curfewWrapsPastMidnight() {
        val config = ModuleConfig(curfewEnabled = true)
        val usage = DailyUsageRecord("")
        // The default window covers 23:30 and 06:59 but not noon, so it runs past midnight; at
        // noon the gate still blocks as ready to browse, because no session is running.
        assertEquals(BlockReason.CURFEW, reason(gate(config, TimerSnapshot(), usage, at(23, 30), 1000L)))
        assertEquals(BlockReason.CURFEW, reason(gate(config, TimerSnapshot(), usage, at(6, 59), 1000L)))
        assertEquals(BlockReason.READY_TO_BROWSE, reason(gate(config, TimerSnapshot(), usage, at(12, 0), 1000L)))
    }

    @Test
    fun sessionAllowsUntilItEndsThenCooldownBlocks() {
        val config = ModuleConfig(cooldownMinutes = 30)
        val start = at(12, 0)
        val usage = DailyUsageRecord(DisciplineEngine.computeDayKey(start, config.dayResetHour))
        val (snapshot, minutes) = DisciplineEngine.startSession(config, 10, usage, start, 5_000L)
        assertEquals(10, minutes)
        // Nine minutes into a granted 10-minute session, the timer allows.
        assertEquals(GateDecision.Allow(isFromTimer = true), gate(config, snapshot, usage, start + 9 * 60_000L, 5_000L + 9 * 60_000L))
        val later = start + 11 * 60_000L
        val settled = DisciplineEngine.settleSession(config, snapshot, later, 5_000L + 11 * 60_000L, false)
        // Settled normally at minute 11, the session counts its planned 10 minutes, not 11.
        assertEquals(10, settled.actualMinutes)
        val d = gate(config, settled.updatedSnapshot, usage, later, 5_000L + 11 * 60_000L)
        assertEquals(BlockReason.COOLDOWN, reason(d))
        // Remaining cooldown is 29 minutes: the 30-minute cooldown is measured from the end at
        // minute 10, and the check runs at minute 11.
        assertEquals(29 * 60_000L, (d as GateDecision.Block).cooldownRemainingMs)
    }

    @Test
    fun endingEarlyCountsStartedMinutesAndStartsCooldownNow() {
        val config = ModuleConfig(cooldownMinutes = 0)
        val start = at(12, 0)
        val (snapshot, _) = DisciplineEngine.startSession(config, 15, DailyUsageRecord(""), start, 0L)
        // Ending early at 150,000 ms, which is 2.5 minutes, counts 3, because started minutes
        // round up.
        val result = DisciplineEngine.settleSession(config, snapshot, start + 150_000L, 150_000L, true)
        assertEquals(3, result.actualMinutes)
        assertTrue(result.updatedSnapshot.settled)
        // With a zero cooldown, the gate is back to ready to browse one second later.
        assertEquals(BlockReason.READY_TO_BROWSE, reason(gate(config, result.updatedSnapshot, DailyUsageRecord(""), start + 151_000L, 151_000L)))
    }

    @Test
    fun dailyCapsBlockAndClampTheSession() {
        val config = ModuleConfig(dailyLimitEnabled = true, dailyMaxMinutes = 45, dailyMaxSessions = 3)
        val now = at(12, 0)
        val key = DisciplineEngine.computeDayKey(now, config.dayResetHour)
        // Reaching a cap blocks: 3 sessions of 3, or 45 minutes of 45.
        assertEquals(BlockReason.DAILY_SESSIONS_EXCEEDED, reason(gate(config, TimerSnapshot(), DailyUsageRecord(key, sessionsCount = 3), now, 0L)))
        assertEquals(BlockReason.DAILY_MINUTES_EXCEEDED, reason(gate(config, TimerSnapshot(), DailyUsageRecord(key, browsedMinutes = 45), now, 0L)))
        // Yesterday's counters do not count today.
        assertEquals(BlockReason.READY_TO_BROWSE, reason(gate(config, TimerSnapshot(), DailyUsageRecord("2000-01-01", sessionsCount = 3), now, 0L)))
        // With 40 of 45 minutes used, a 20-minute request is granted 5.
        assertEquals(5, DisciplineEngine.startSession(config, 20, DailyUsageRecord(key, browsedMinutes = 40), now, 0L).second)
    }

    @Test
    fun timerOffBlocksForGoodAndMasterOffAllows() {
        assertEquals(BlockReason.TIMER_DISABLED, reason(gate(ModuleConfig(timerEnabled = false), TimerSnapshot(), DailyUsageRecord(""), at(12, 0), 0L)))
        // Master off allows outright, even with the timer off; with master on, timer off blocks.
        assertEquals(GateDecision.Allow(false), gate(ModuleConfig(masterEnabled = false, timerEnabled = false), TimerSnapshot(), DailyUsageRecord(""), at(12, 0), 0L))
    }

    @Test
    fun dayKeyRollsOverAtResetHour() {
        // With reset hour 4, 23:00 and four hours later share a day key, while 03:00 and 05:00 of
        // the same date fall on different days.
        assertEquals(DisciplineEngine.computeDayKey(at(23, 0), 4), DisciplineEngine.computeDayKey(at(23, 0) + 4 * 3_600_000L, 4))
        assertTrue(DisciplineEngine.computeDayKey(at(5, 0), 4) != DisciplineEngine.computeDayKey(at(3, 0), 4))
    }
}
