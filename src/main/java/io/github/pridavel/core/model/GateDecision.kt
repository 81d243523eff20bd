/*
 * The gate's answer for the feed: Allow, or Block with its reason and the figures the overlay shows.
 */
package io.github.pridavel.core.model

sealed class GateDecision {
    data class Allow(val isFromTimer: Boolean) : GateDecision()

    data class Block(
        val reason: BlockReason,
        val interceptedToday: Int,
        val dailyUsedMinutes: Int,
        val dailyMaxMinutes: Int,
        val cooldownRemainingMs: Long = 0L,
        val curfewWindowText: String? = null,
        val dailySessionsUsed: Int = 0,
        val dailyMaxSessions: Int = 0,
    ) : GateDecision()
}
