/*
 * One browse session's clock state: when it started, until when browsing is allowed and until when
 * the cooldown after it lasts, each on the wall clock and on the elapsed-realtime clock, with the
 * planned minutes and whether the session has been settled. The default is a settled, empty timer.
 */
package io.github.pridavel.core.model

data class TimerSnapshot(
    val sessionStartedWallMs: Long = 0L,
    val sessionStartedElapsedMs: Long = 0L,
    val browseUntilWallMs: Long = 0L,
    val browseUntilElapsedMs: Long = 0L,
    val cooldownUntilWallMs: Long = 0L,
    val cooldownUntilElapsedMs: Long = 0L,
    val plannedMinutes: Int = 0,
    val settled: Boolean = true,
)
