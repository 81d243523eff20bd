/*
 * Holds the data for one usage report: today's record, the last seven days, recent sessions,
 * heartbeat info and a streak count.
 */
package io.github.pridavel.core.model

data class UsageSummary(
    val today: DailyUsageRecord,
    val last7Days: List<DailyUsageRecord>,
    val recentSessions: List<SessionLogEntry>,
    val heartbeat: HeartbeatInfo,
    val streakDays: Int,
)
