/*
 * Formats countdowns as m:ss (h:mm:ss from one hour) and minutes of the day as HH:mm.
 */
package io.github.pridavel.core.logic

object TimeFormatter {
    fun formatCountdown(ms: Long): String {
        val total = (ms.coerceAtLeast(0L) + 999L) / 1000L
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    fun formatClockMinute(minuteOfDay: Int): String {
        val m = Math.floorMod(minuteOfDay, 24 * 60)
        return "%02d:%02d".format(m / 60, m % 60)
    }
}
