/*
 * One settled browse session as the usage summary lists it.
 */
package io.github.pridavel.core.model

data class SessionLogEntry(
    val startedWallMs: Long,
    val plannedMinutes: Int,
    val actualMinutes: Int,
    val endedEarly: Boolean,
)
