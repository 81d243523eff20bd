/*
 * The last heartbeat the host process sent: host version, when it was sent and the host pid.
 */
package io.github.pridavel.core.model

data class HeartbeatInfo(
    val versionName: String = "",
    val versionCode: Long = 0L,
    val timestampMs: Long = 0L,
    val pid: Int = 0,
)
