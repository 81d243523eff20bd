/*
 * Holds the module's settings as an immutable value whose defaults come from the companion
 * constants. sanitized() returns a clamped copy rather than changing the instance. The companion
 * also carries fixed identifier strings and reminder timings.
 */
package io.github.pridavel.core.model

/**
 * 全局配置模型。
 */
data class ModuleConfig(
    val masterEnabled: Boolean = DEFAULT_MASTER_ENABLED,
    val mutePlayer: Boolean = DEFAULT_MUTE_PLAYER,
    val allowFollowTab: Boolean = DEFAULT_ALLOW_FOLLOW_TAB,
    val adaptiveOverlayTheme: Boolean = DEFAULT_ADAPTIVE_OVERLAY_THEME,
    val hideMarketTab: Boolean = DEFAULT_HIDE_MARKET_TAB,
    val hidePostButton: Boolean = DEFAULT_HIDE_POST_BUTTON,
    val hideMessagesTab: Boolean = DEFAULT_HIDE_MESSAGES_TAB,
    val showHint: Boolean = DEFAULT_SHOW_HINT,
    val customQuote: String = DEFAULT_QUOTE,
    val showQuotaOnOverlay: Boolean = DEFAULT_SHOW_QUOTA_ON_OVERLAY,
    val timerEnabled: Boolean = DEFAULT_TIMER_ENABLED,
    val defaultSessionMinutes: Int = DEFAULT_SESSION_MIN,
    val maxSessionMinutes: Int = DEFAULT_MAX_SESSION_MIN,
    val cooldownMinutes: Int = DEFAULT_COOLDOWN_MIN,
    val remindEnabled: Boolean = DEFAULT_REMIND_ENABLED,
    val floatingPillMode: FloatingPillMode = FloatingPillMode.LAST_MINUTE,
    val dailyLimitEnabled: Boolean = DEFAULT_DAILY_LIMIT_ENABLED,
    val dailyMaxMinutes: Int = DEFAULT_DAILY_MAX_MIN,
    val dailyMaxSessions: Int = DEFAULT_DAILY_MAX_SESSIONS,
    val dayResetHour: Int = DEFAULT_DAY_RESET_HOUR,
    val curfewEnabled: Boolean = DEFAULT_CURFEW_ENABLED,
    val curfewStartMinute: Int = DEFAULT_CURFEW_START_MIN,
    val curfewEndMinute: Int = DEFAULT_CURFEW_END_MIN,
    val language: AppLanguage = AppLanguage.SYSTEM,
    val diagnosticEnabled: Boolean = DEFAULT_DIAGNOSTIC,
    val forceLockRequestedAtMs: Long = 0L,
    val configVersion: Long = 1L,
) {
    // Computed on each read rather than stored, so it is true exactly when timerEnabled is false
    // and follows any copy() that changes timerEnabled.
    val permanentBlockMode: Boolean get() = !timerEnabled

    /** 将各项数值限制在合法范围内，空文案回落到默认文案。 */
    fun sanitized(): ModuleConfig {
        // The maximum is clamped first because it bounds defaultSessionMinutes. For example, a
        // maximum of 200 becomes 180, and then a default of 250 becomes 180 and a default of 0
        // becomes 1.
        val max = maxSessionMinutes.coerceIn(5, 180)
        // Empty or whitespace-only text falls back to DEFAULT_QUOTE before the final trim, so
        // the fallback passes through that trim as well.
        val normalizedQuote = customQuote.trim().ifEmpty { DEFAULT_QUOTE }.trim()
        // Booleans, enums, forceLockRequestedAtMs and configVersion pass through unchanged. Curfew
        // start and end are clamped independently to minutes within a day (0..1439), so a start
        // later than the end is kept as given. The cooldown cap of 1440 equals one day in minutes.
        return copy(
            customQuote = normalizedQuote,
            defaultSessionMinutes = defaultSessionMinutes.coerceIn(1, max),
            maxSessionMinutes = max,
            cooldownMinutes = cooldownMinutes.coerceIn(0, 1440),
            dailyMaxMinutes = dailyMaxMinutes.coerceIn(
                5,
                720,
            ),
            dailyMaxSessions = dailyMaxSessions.coerceIn(
                1,
                30,
            ),
            dayResetHour = dayResetHour.coerceIn(0, 23),
            curfewStartMinute = curfewStartMinute.coerceIn(0, 1439),
            curfewEndMinute = curfewEndMinute.coerceIn(0, 1439),
        )
    }

    companion object {
        const val PROVIDER_AUTHORITY = "io.github.pridavel.config"
        const val PREFS_NAME = "xhs_home_hider_prefs"
        const val LOG_TAG = "PridaVel"
        const val TARGET_PACKAGE = "com.xingin.xhs"

        const val DEFAULT_MASTER_ENABLED = true
        const val DEFAULT_MUTE_PLAYER = true
        const val DEFAULT_ALLOW_FOLLOW_TAB = false
        const val DEFAULT_ADAPTIVE_OVERLAY_THEME = true
        const val DEFAULT_HIDE_MARKET_TAB = false
        const val DEFAULT_HIDE_POST_BUTTON = false
        const val DEFAULT_HIDE_MESSAGES_TAB = false
        const val DEFAULT_SHOW_HINT = false
        const val DEFAULT_QUOTE: String = "打开小红书，本来想搜什么？"
        const val DEFAULT_SHOW_QUOTA_ON_OVERLAY = true

        const val DEFAULT_TIMER_ENABLED = true
        const val DEFAULT_SESSION_MIN = 15
        const val DEFAULT_MAX_SESSION_MIN = 30
        const val DEFAULT_COOLDOWN_MIN = 120
        const val DEFAULT_REMIND_ENABLED = true

        const val DEFAULT_DAILY_LIMIT_ENABLED = false
        const val DEFAULT_DAILY_MAX_MIN = 45
        const val DEFAULT_DAILY_MAX_SESSIONS = 3
        const val DEFAULT_DAY_RESET_HOUR = 4
        const val DEFAULT_CURFEW_ENABLED = false
        /**
         * Minutes after midnight on the same scale as the curfew clamp: 23 * 60 = 1380 and 7 * 60
         * = 420, so the default start is greater than the default end.
         */
        const val DEFAULT_CURFEW_START_MIN = 23 * 60
        const val DEFAULT_CURFEW_END_MIN = 7 * 60
        const val DEFAULT_DIAGNOSTIC = false

        /**
         * Both lists are in minutes, while FINAL_WARNING_SECONDS and LAST_MINUTE_PILL_SECONDS
         * below are in seconds. REMINDER_MINUTES is listed largest first.
         */
        val QUICK_DURATIONS_MIN: List<Int> = listOf(5, 10, 15)
        val REMINDER_MINUTES: List<Int> = listOf(10, 5, 2)
        const val FINAL_WARNING_SECONDS = 30
        const val LAST_MINUTE_PILL_SECONDS = 60
    }
}
