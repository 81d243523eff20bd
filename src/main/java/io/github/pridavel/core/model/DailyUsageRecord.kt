/*
 * Holds one day's usage counters, each defaulting to zero, keyed by dayKey.
 */
package io.github.pridavel.core.model

data class DailyUsageRecord(
    val dayKey: String,
    val interceptedCount: Int = 0,
    val sessionsCount: Int = 0,
    val browsedMinutes: Int = 0,
    val earlyEndedCount: Int = 0
)
