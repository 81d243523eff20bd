/*
 * Every text the screens, toasts and overlay show, in Chinese and English; of(language) picks the
 * set, with SYSTEM following the device locale.
 */
package io.github.pridavel.core.i18n

import io.github.pridavel.core.model.AppLanguage
import io.github.pridavel.core.model.ModuleConfig

/**
 * Holds one of two fixed string sets, chosen by a private flag. Every property and function passes
 * a Chinese and an English text to t, which returns the English one only when the flag is set. The
 * constructor is private, so the companion's two shared instances are the only ones. Properties
 * are getters, so each read runs t again. Functions splice their arguments into both texts before
 * one is picked.
 */
class AppStrings private constructor(private val en: Boolean) {
    /**
     * Kotlin evaluates both arguments before the call, so both texts are always built; only the
     * returned one depends on the flag.
     */
    private fun t(zh: String, en: String) = if (this.en) en else zh

    /**
     * Splits whole minutes into hours and leftover minutes: 45 gives "45 min", 120 gives "2 h", 90
     * gives "1 h 30 min".
     */
    fun formatDuration(minutes: Int): String {
        val h = minutes / 60
        val m = minutes % 60
        // The h == 0 branch is tested first, so 0 minutes reads "0 min" rather than "0 h".
        return when {
            h == 0 -> t("${m} 分钟", "$m min")
            m == 0 -> t("${h} 小时", "$h h")
            else -> t("${h} 小时 ${m} 分钟", "$h h $m min")
        }
    }

    /** The default quote is shown in the chosen language; a custom one as written. */
    fun resolveQuote(customQuote: String): String =
        if (customQuote == ModuleConfig.DEFAULT_QUOTE) t(customQuote, "Opened the app — what did you come to search for?") else customQuote

    val toastHostNotFound get() = t("未安装小红书", "The host app is not installed")
    val toastLauncherHidden get() = t("已隐藏桌面图标", "Launcher icon hidden")
    val toastLauncherRestored get() = t("已恢复桌面图标", "Launcher icon restored")
    fun toastBrowseRemainingMin(minutes: Int) = t("放风还剩 $minutes 分钟", "$minutes min of browsing left")
    /**
     * cooldown is already formatted text and is inserted as given; the overlay caption, for
     * example, passes formatDuration's output.
     */
    fun toastBrowseStartWithCooldown(minutes: Int, cooldown: String) =
        t("放风 $minutes 分钟，结束后冷静 $cooldown", "Browsing for $minutes min, then $cooldown cooldown")
    fun toastBrowseStartNoCooldown(minutes: Int) = t("放风 $minutes 分钟", "Browsing for $minutes min")
    val toastBrowseEndedEarly get() = t("已提前结束放风", "Browsing ended early")

    /**
     * The overlay maps each BlockReason to one badge; both daily caps share badgeQuotaFull.
     */
    val badgeFocus get() = t("专注中", "Focus")
    val badgeHardcore get() = t("硬核模式", "Hardcore")
    val badgeCooldown get() = t("冷静期", "Cooldown")
    val badgeCurfew get() = t("宵禁中", "Curfew")
    val badgeQuotaFull get() = t("今日额度已满", "Daily quota used")

    val overlayTitle get() = t("首页信息流已隐藏", "The home feed is hidden")
    fun overlayStatIntercepted(count: Int) = t("今日已拦截 $count 次", "Blocked $count times today")
    /**
     * The overlay uses this form when the daily limit is on, e.g. "Browsed 12 of 60 min". Without
     * the limit it uses overlayStatBrowsed, and only when the count is above zero.
     */
    fun overlayStatBrowsedOf(used: Int, max: Int) = t("已浏览 $used / $max 分钟", "Browsed $used of $max min")
    fun overlayStatBrowsed(used: Int) = t("已浏览 $used 分钟", "Browsed $used min")
    val overlayBrowseButton get() = t("放风一会儿", "Browse for a while")
    fun overlayBrowseCaptionWithCooldown(minutes: Int, cooldown: String) =
        t("默认 $minutes 分钟，结束后冷静 $cooldown", "$minutes min by default, then $cooldown cooldown")
    fun overlayBrowseCaptionNoCooldown(minutes: Int) = t("默认 $minutes 分钟", "$minutes min by default")
    /**
     * countdown arrives from TimeFormatter.formatCountdown, e.g. "4:05".
     */
    fun overlayCooldownButton(countdown: String) = t("冷静中 $countdown", "Cooling down $countdown")
    val overlayCooldownCaption get() = t("冷静期结束后才能再次放风", "You can browse again after the cooldown")
    fun overlayCurfewButton(window: String) = t("宵禁 $window", "Curfew $window")
    val overlayCurfewCaption get() = t("宵禁时段内不能浏览信息流", "The feed is closed during curfew")
    val overlayDailyMinButton get() = t("今日浏览时长已用完", "Today's minutes are used up")
    /**
     * resetAt is the reset hour as a clock time. Reset hour 4 becomes "04:00", giving "Resets at
     * 04:00" or "04:00 重置".
     */
    fun overlayDailyMinCaption(resetAt: String) = t("$resetAt 重置", "Resets at $resetAt")
    val overlayDailySessButton get() = t("今日放风次数已用完", "Today's sessions are used up")
    fun overlayDailySessCaption(used: Int, max: Int) = t("今日已放风 $used / $max 次", "$used of $max sessions today")
    val overlayFooterHint get() = t("搜索和关注仍可正常使用", "Search and follows still work")
    fun pillRemaining(countdown: String) = t("放风剩余 $countdown", "$countdown left")

    val pickerTitle get() = t("放风多久？", "Browse for how long?")
    val pickerCustomHint get() = t("自定义分钟数", "Custom minutes")
    val pickerConfirm get() = t("开始", "Start")
    val pickerCancel get() = t("取消", "Cancel")
    val earlyEndTitle get() = t("现在结束放风？", "End browsing now?")
    val earlyEndConfirm get() = t("结束", "End now")
    val earlyEndKeep get() = t("继续浏览", "Keep browsing")

    /**
     * The two spaces between labels in mockTopTabs are part of the string.
     */
    val mockTopTabs get() = t("关注  发现  附近", "Following  Explore  Nearby")
    val mockSearch get() = t("搜索", "Search")
    val mockNavHome get() = t("首页", "Home")
    val mockNavMarket get() = t("市集", "Market")
    val mockNavInbox get() = t("消息", "Inbox")
    val mockNavMe get() = t("我", "Me")

    val settingsTitle get() = t("首页隐藏", "Feed gate")
    /**
     * A null version is shown as "未安装" or "not installed" in the chosen language.
     */
    fun settingsHostVersion(version: String?) = t("宿主版本：${version ?: "未安装"}", "Host version: ${version ?: "not installed"}")
    val settingsGateAllowed get() = t("当前可浏览信息流", "The feed is open now")
    /**
     * For 3 blocks, 2 sessions, 25 minutes and a 4-day streak, the English form reads "Today: 3
     * blocked · 2 sessions · 25 min · 4-day streak".
     */
    fun settingsToday(intercepted: Int, sessions: Int, minutes: Int, streak: Int) =
        t("今日拦截 $intercepted 次 · 放风 $sessions 次 · $minutes 分钟 · 连续 $streak 天", "Today: $intercepted blocked · $sessions sessions · $minutes min · $streak-day streak")
    fun settingsTimerRunning(countdown: String) = t("放风中，剩余 $countdown", "Browsing, $countdown left")
    val settingsEndNow get() = t("立即结束放风", "End browsing now")
    val settingsMaster get() = t("启用拦截", "Gate the feed")
    val settingsMute get() = t("拦截时静音", "Mute while blocked")
    val settingsAllowFollow get() = t("放行关注流", "Allow the follow feed")
    val settingsAdaptive get() = t("浮窗跟随深浅色", "Overlay follows light/dark")
    val settingsHideMarket get() = t("隐藏市集", "Hide market tab")
    val settingsHidePost get() = t("隐藏发布按钮", "Hide post button")
    val settingsHideMessages get() = t("隐藏消息", "Hide messages tab")
    val settingsShowHint get() = t("显示提示语", "Show the quote")
    val settingsShowQuota get() = t("浮窗显示统计", "Show stats on the overlay")
    val settingsTimer get() = t("允许放风（关闭即永久拦截）", "Allow sessions (off blocks for good)")
    val settingsRemind get() = t("结束前提醒", "Remind before the end")
    val settingsSessionMinutes get() = t("默认放风分钟", "Default session minutes")
    val settingsCooldownMinutes get() = t("冷静期分钟", "Cooldown minutes")
    val settingsDailyLimit get() = t("每日限额", "Daily limit")
    val settingsDailyMinutes get() = t("每日最多分钟", "Daily max minutes")
    val settingsDailySessions get() = t("每日最多次数", "Daily max sessions")
    val settingsCurfew get() = t("宵禁", "Curfew")
    fun settingsCurfewWindow(window: String) = t("宵禁时段 $window", "Curfew window $window")
    val settingsLanguage get() = t("语言", "Language")
    val settingsDiagnostic get() = t("诊断日志", "Diagnostic log")
    val settingsHideLauncher get() = t("隐藏桌面图标", "Hide launcher icon")
    val settingsOpenHost get() = t("打开小红书", "Open the host app")

    companion object {
        // Built once when the companion initialises and shared by every caller; ZH carries the
        // false flag, EN the true one.
        private val ZH = AppStrings(false)
        private val EN = AppStrings(true)

        // Returns EN when language.resolveIsEnglish() is true, and ZH otherwise.
        fun of(language: AppLanguage): AppStrings = if (language.resolveIsEnglish()) EN else ZH
    }
}
