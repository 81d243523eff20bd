/*
 * Defines the wire format shared by the config provider and its callers: the provider URI, the
 * call method names, and the Bundle key for each field of the module config, timer snapshot, daily
 * usage record, session settle report and heartbeat. Paired methods convert each model to and from
 * a Bundle, and each reading method supplies a default for every absent key, so even an empty
 * Bundle yields a complete object. The config passes through sanitized() both when encoded and
 * when decoded.
 */
package io.github.pridavel.ipc;

import kotlin.jvm.internal.Intrinsics;

import android.net.Uri;
import android.os.Bundle;

import io.github.pridavel.core.model.AppLanguage;
import io.github.pridavel.core.model.DailyUsageRecord;
import io.github.pridavel.core.model.FloatingPillMode;
import io.github.pridavel.core.model.ModuleConfig;
import io.github.pridavel.core.model.TimerSnapshot;

public final class BridgeContract {

    public static final BridgeContract INSTANCE = new BridgeContract();
    /**
     * Set once in the static block and never reassigned; getAUTHORITY_URI returns this same
     * instance.
     */
    public static final Uri AUTHORITY_URI;

    /**
     * Config keys; each appears once in configToBundle and once in bundleToConfig, and the two
     * methods must stay in step, or a setting written on one side reads back as its default on the
     * other.
     */
    public static final String KEY_MASTER_ENABLED = "master_enabled";
    public static final String KEY_MUTE_PLAYER = "mute_player";
    public static final String KEY_ALLOW_FOLLOW_TAB = "allow_follow_tab";
    public static final String KEY_ADAPTIVE_OVERLAY_THEME = "adaptive_overlay_theme";
    public static final String KEY_HIDE_MARKET_TAB = "hide_market_tab";
    public static final String KEY_HIDE_POST_BUTTON = "hide_post_button";
    public static final String KEY_HIDE_MESSAGES_TAB = "hide_messages_tab";
    public static final String KEY_SHOW_HINT = "show_hint";
    public static final String KEY_CUSTOM_QUOTE = "custom_quote";
    public static final String KEY_SHOW_QUOTA_ON_OVERLAY = "show_quota_on_overlay";
    public static final String KEY_TIMER_ENABLED = "timer_enabled";
    public static final String KEY_DEFAULT_SESSION_MIN = "default_session_minutes";
    public static final String KEY_MAX_SESSION_MIN = "max_session_minutes";
    public static final String KEY_COOLDOWN_MIN = "cooldown_minutes";
    public static final String KEY_REMIND_ENABLED = "remind_enabled";
    public static final String KEY_FLOATING_PILL_MODE = "floating_pill_mode";
    public static final String KEY_DAILY_LIMIT_ENABLED = "daily_limit_enabled";
    public static final String KEY_DAILY_MAX_MIN = "daily_max_minutes";
    public static final String KEY_DAILY_MAX_SESSIONS = "daily_max_sessions";
    public static final String KEY_DAY_RESET_HOUR = "day_reset_hour";
    public static final String KEY_CURFEW_ENABLED = "curfew_enabled";
    /**
     * Curfew bounds are minute counts; the defaults 1380 and 420 equal 23*60 and 7*60, so by
     * default the start value is larger than the end value.
     */
    public static final String KEY_CURFEW_START_MIN = "curfew_start_minute";
    public static final String KEY_CURFEW_END_MIN = "curfew_end_minute";
    public static final String KEY_APP_LANGUAGE = "app_language";
    public static final String KEY_DIAGNOSTIC = "diagnostic";
    /**
     * The only two long-valued config keys; they are written with putLong and read with getLong,
     * and a Bundle getter returns its default when the stored value has another type.
     */
    public static final String KEY_FORCE_LOCK_AT_MS = "force_lock_at_ms";
    public static final String KEY_CONFIG_VERSION = "config_version";

    /**
     * Timer snapshot keys; BridgeProvider also reads KEY_STARTED_WALL_MS and KEY_PLANNED_MIN
     * directly from settle extras before decoding the whole snapshot from them.
     */
    public static final String KEY_STARTED_WALL_MS = "started_wall_ms";
    public static final String KEY_STARTED_ELAPSED_MS = "started_elapsed_ms";
    public static final String KEY_BROWSE_UNTIL_WALL_MS = "browse_until_wall_ms";
    public static final String KEY_BROWSE_UNTIL_ELAPSED_MS = "browse_until_elapsed_ms";
    public static final String KEY_COOLDOWN_UNTIL_WALL_MS = "cooldown_until_wall_ms";
    public static final String KEY_COOLDOWN_UNTIL_ELAPSED_MS = "cooldown_until_elapsed_ms";
    public static final String KEY_PLANNED_MIN = "planned_minutes";
    public static final String KEY_SETTLED = "settled";

    /**
     * Daily usage keys written by usageToBundle and read by bundleToUsage.
     */
    public static final String KEY_DAY_KEY = "day_key";
    public static final String KEY_INTERCEPTED_COUNT = "intercepted_count";
    public static final String KEY_SESSIONS_COUNT = "sessions_count";
    public static final String KEY_BROWSED_MINUTES = "browsed_minutes";
    public static final String KEY_EARLY_ENDED_COUNT = "early_ended_count";

    /**
     * Settle-only keys with no model field here; BridgeProvider reads them straight from the
     * settle extras.
     */
    public static final String KEY_ACTUAL_MIN = "actual_minutes";
    public static final String KEY_ENDED_EARLY = "ended_early";

    /**
     * Heartbeat keys, read by BridgeProvider into a HeartbeatInfo.
     */
    public static final String KEY_HOST_VERSION_NAME = "host_version_name";
    public static final String KEY_HOST_VERSION_CODE = "host_version_code";
    public static final String KEY_TIMESTAMP_MS = "timestamp_ms";
    public static final String KEY_HOST_PID = "host_pid";

    /**
     * Names passed as the method argument of ContentProvider.call; BridgeProvider switches on these
     * same constants.
     */
    public static final String METHOD_GET_CONFIG = "getConfig";
    public static final String METHOD_GET_TODAY_USAGE = "getTodayUsage";
    public static final String METHOD_REPORT_INTERCEPT = "reportIntercept";
    public static final String METHOD_REPORT_SESSION_START = "reportSessionStart";
    public static final String METHOD_REPORT_SESSION_SETTLE = "reportSessionSettle";
    public static final String METHOD_REPORT_HEARTBEAT = "reportHeartbeat";
    public static final String METHOD_GET_VERSION = "getVersion";

    static {
        // Parsed once at class load.
        AUTHORITY_URI = Uri.parse("content://" + ModuleConfig.PROVIDER_AUTHORITY);
        Intrinsics.checkNotNullExpressionValue(AUTHORITY_URI, "parse(...)");
    }

    private BridgeContract() {
    }

    /**
     * Builds a ModuleConfig from a Bundle with a default for every missing key, then sanitizes it;
     * e.g. an empty Bundle gives a 15-minute default session, 30-minute max, 120-minute cooldown,
     * 45 daily minutes, 3 daily sessions, reset hour 4, curfew 1380 to 420, force-lock 0 and
     * config version 1.
     */
    public final ModuleConfig bundleToConfig(Bundle b) {
        Intrinsics.checkNotNullParameter(b, "b");
        // The same default quote text is used here and in the null check below, so a missing quote
        // and a null result both end up as that text.
        String quote = b.getString(KEY_CUSTOM_QUOTE, ModuleConfig.DEFAULT_QUOTE);
        // Argument order must match ModuleConfig's constructor exactly; many neighbouring
        // parameters share a type, so swapping two still compiles and assigns the wrong setting. A
        // missing pill mode reaches fromId as null and becomes LAST_MINUTE.
        return new ModuleConfig(
                b.getBoolean(KEY_MASTER_ENABLED, ModuleConfig.DEFAULT_MASTER_ENABLED),
                b.getBoolean(KEY_MUTE_PLAYER, ModuleConfig.DEFAULT_MUTE_PLAYER),
                b.getBoolean(KEY_ALLOW_FOLLOW_TAB, ModuleConfig.DEFAULT_ALLOW_FOLLOW_TAB),
                b.getBoolean(KEY_ADAPTIVE_OVERLAY_THEME, ModuleConfig.DEFAULT_ADAPTIVE_OVERLAY_THEME),
                b.getBoolean(KEY_HIDE_MARKET_TAB, ModuleConfig.DEFAULT_HIDE_MARKET_TAB),
                b.getBoolean(KEY_HIDE_POST_BUTTON, ModuleConfig.DEFAULT_HIDE_POST_BUTTON),
                b.getBoolean(KEY_HIDE_MESSAGES_TAB, ModuleConfig.DEFAULT_HIDE_MESSAGES_TAB),
                b.getBoolean(KEY_SHOW_HINT, ModuleConfig.DEFAULT_SHOW_HINT),
                quote != null ? quote : ModuleConfig.DEFAULT_QUOTE,
                b.getBoolean(KEY_SHOW_QUOTA_ON_OVERLAY, ModuleConfig.DEFAULT_SHOW_QUOTA_ON_OVERLAY),
                b.getBoolean(KEY_TIMER_ENABLED, ModuleConfig.DEFAULT_TIMER_ENABLED),
                b.getInt(KEY_DEFAULT_SESSION_MIN, ModuleConfig.DEFAULT_SESSION_MIN),
                b.getInt(KEY_MAX_SESSION_MIN, ModuleConfig.DEFAULT_MAX_SESSION_MIN),
                b.getInt(KEY_COOLDOWN_MIN, ModuleConfig.DEFAULT_COOLDOWN_MIN),
                b.getBoolean(KEY_REMIND_ENABLED, ModuleConfig.DEFAULT_REMIND_ENABLED),
                FloatingPillMode.Companion.fromId(b.getString(KEY_FLOATING_PILL_MODE)),
                b.getBoolean(KEY_DAILY_LIMIT_ENABLED, ModuleConfig.DEFAULT_DAILY_LIMIT_ENABLED),
                b.getInt(KEY_DAILY_MAX_MIN, ModuleConfig.DEFAULT_DAILY_MAX_MIN),
                b.getInt(KEY_DAILY_MAX_SESSIONS, ModuleConfig.DEFAULT_DAILY_MAX_SESSIONS),
                b.getInt(KEY_DAY_RESET_HOUR, ModuleConfig.DEFAULT_DAY_RESET_HOUR),
                b.getBoolean(KEY_CURFEW_ENABLED, ModuleConfig.DEFAULT_CURFEW_ENABLED),
                b.getInt(KEY_CURFEW_START_MIN, ModuleConfig.DEFAULT_CURFEW_START_MIN),
                b.getInt(KEY_CURFEW_END_MIN, ModuleConfig.DEFAULT_CURFEW_END_MIN),
                AppLanguage.Companion.fromId(b.getString(KEY_APP_LANGUAGE)),
                b.getBoolean(KEY_DIAGNOSTIC, ModuleConfig.DEFAULT_DIAGNOSTIC),
                b.getLong(KEY_FORCE_LOCK_AT_MS, 0L),
                b.getLong(KEY_CONFIG_VERSION, 1L)
        ).sanitized();
    }

    /**
     * Sanitizes first and writes from the sanitized copy, so the Bundle carries the values
     * sanitized() returned rather than v's raw fields.
     */
    public final Bundle configToBundle(ModuleConfig v) {
        Bundle bundle = new Bundle();
        ModuleConfig moduleConfigSanitized = v.sanitized();
        bundle.putBoolean(KEY_MASTER_ENABLED, moduleConfigSanitized.getMasterEnabled());
        bundle.putBoolean(KEY_MUTE_PLAYER, moduleConfigSanitized.getMutePlayer());
        bundle.putBoolean(KEY_ALLOW_FOLLOW_TAB, moduleConfigSanitized.getAllowFollowTab());
        bundle.putBoolean(KEY_ADAPTIVE_OVERLAY_THEME, moduleConfigSanitized.getAdaptiveOverlayTheme());
        bundle.putBoolean(KEY_HIDE_MARKET_TAB, moduleConfigSanitized.getHideMarketTab());
        bundle.putBoolean(KEY_HIDE_POST_BUTTON, moduleConfigSanitized.getHidePostButton());
        bundle.putBoolean(KEY_HIDE_MESSAGES_TAB, moduleConfigSanitized.getHideMessagesTab());
        bundle.putBoolean(KEY_SHOW_HINT, moduleConfigSanitized.getShowHint());
        bundle.putString(KEY_CUSTOM_QUOTE, moduleConfigSanitized.getCustomQuote());
        bundle.putBoolean(KEY_SHOW_QUOTA_ON_OVERLAY, moduleConfigSanitized.getShowQuotaOnOverlay());
        bundle.putBoolean(KEY_TIMER_ENABLED, moduleConfigSanitized.getTimerEnabled());
        bundle.putInt(KEY_DEFAULT_SESSION_MIN, moduleConfigSanitized.getDefaultSessionMinutes());
        bundle.putInt(KEY_MAX_SESSION_MIN, moduleConfigSanitized.getMaxSessionMinutes());
        bundle.putInt(KEY_COOLDOWN_MIN, moduleConfigSanitized.getCooldownMinutes());
        bundle.putBoolean(KEY_REMIND_ENABLED, moduleConfigSanitized.getRemindEnabled());
        // Enums travel as their string ids, which bundleToConfig maps back through each
        // Companion.fromId.
        bundle.putString(KEY_FLOATING_PILL_MODE, moduleConfigSanitized.getFloatingPillMode().getId());
        bundle.putBoolean(KEY_DAILY_LIMIT_ENABLED, moduleConfigSanitized.getDailyLimitEnabled());
        bundle.putInt(KEY_DAILY_MAX_MIN, moduleConfigSanitized.getDailyMaxMinutes());
        bundle.putInt(KEY_DAILY_MAX_SESSIONS, moduleConfigSanitized.getDailyMaxSessions());
        bundle.putInt(KEY_DAY_RESET_HOUR, moduleConfigSanitized.getDayResetHour());
        bundle.putBoolean(KEY_CURFEW_ENABLED, moduleConfigSanitized.getCurfewEnabled());
        bundle.putInt(KEY_CURFEW_START_MIN, moduleConfigSanitized.getCurfewStartMinute());
        bundle.putInt(KEY_CURFEW_END_MIN, moduleConfigSanitized.getCurfewEndMinute());
        bundle.putString(KEY_APP_LANGUAGE, moduleConfigSanitized.getLanguage().getId());
        bundle.putBoolean(KEY_DIAGNOSTIC, moduleConfigSanitized.getDiagnosticEnabled());
        bundle.putLong(KEY_FORCE_LOCK_AT_MS, moduleConfigSanitized.getForceLockRequestedAtMs());
        bundle.putLong(KEY_CONFIG_VERSION, moduleConfigSanitized.getConfigVersion());
        return bundle;
    }

    /**
     * Writes all eight snapshot fields, times as longs and planned minutes as an int;
     * bundleToTimer reads them back under the same keys.
     */
    public final Bundle timerToBundle(TimerSnapshot s) {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_STARTED_WALL_MS, s.getSessionStartedWallMs());
        bundle.putLong(KEY_STARTED_ELAPSED_MS, s.getSessionStartedElapsedMs());
        bundle.putLong(KEY_BROWSE_UNTIL_WALL_MS, s.getBrowseUntilWallMs());
        bundle.putLong(KEY_BROWSE_UNTIL_ELAPSED_MS, s.getBrowseUntilElapsedMs());
        bundle.putLong(KEY_COOLDOWN_UNTIL_WALL_MS, s.getCooldownUntilWallMs());
        bundle.putLong(KEY_COOLDOWN_UNTIL_ELAPSED_MS, s.getCooldownUntilElapsedMs());
        bundle.putInt(KEY_PLANNED_MIN, s.getPlannedMinutes());
        bundle.putBoolean(KEY_SETTLED, s.getSettled());
        return bundle;
    }

    public final TimerSnapshot bundleToTimer(Bundle b) {
        // Every missing key reads as 0 except settled, which defaults to true, so an empty Bundle
        // decodes to a settled snapshot with all times and planned minutes at zero.
        return new TimerSnapshot(
                b.getLong(KEY_STARTED_WALL_MS, 0L),
                b.getLong(KEY_STARTED_ELAPSED_MS, 0L),
                b.getLong(KEY_BROWSE_UNTIL_WALL_MS, 0L),
                b.getLong(KEY_BROWSE_UNTIL_ELAPSED_MS, 0L),
                b.getLong(KEY_COOLDOWN_UNTIL_WALL_MS, 0L),
                b.getLong(KEY_COOLDOWN_UNTIL_ELAPSED_MS, 0L),
                b.getInt(KEY_PLANNED_MIN, 0),
                b.getBoolean(KEY_SETTLED, true)
        );
    }

    /**
     * Encodes the day key and four counters; most BridgeProvider replies use this shape.
     */
    public final Bundle usageToBundle(DailyUsageRecord r) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_DAY_KEY, r.getDayKey());
        bundle.putInt(KEY_INTERCEPTED_COUNT, r.getInterceptedCount());
        bundle.putInt(KEY_SESSIONS_COUNT, r.getSessionsCount());
        bundle.putInt(KEY_BROWSED_MINUTES, r.getBrowsedMinutes());
        bundle.putInt(KEY_EARLY_ENDED_COUNT, r.getEarlyEndedCount());
        return bundle;
    }

    public final DailyUsageRecord bundleToUsage(Bundle b, String fallbackDayKey) {
        // A missing day key is replaced by fallbackDayKey and missing counters by 0, e.g. an empty
        // Bundle with fallback "d" decodes to ("d", 0, 0, 0, 0).
        String dayKey = b.getString(KEY_DAY_KEY);
        return new DailyUsageRecord(
                dayKey != null ? dayKey : fallbackDayKey,
                b.getInt(KEY_INTERCEPTED_COUNT, 0),
                b.getInt(KEY_SESSIONS_COUNT, 0),
                b.getInt(KEY_BROWSED_MINUTES, 0),
                b.getInt(KEY_EARLY_ENDED_COUNT, 0)
        );
    }

    public final Uri getAUTHORITY_URI() {
        return AUTHORITY_URI;
    }
}
