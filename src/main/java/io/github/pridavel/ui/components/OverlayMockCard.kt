/*
 * Draws a static preview of the block overlay inside a mock host page frame: a top tab row, the
 * centered block content, then a bottom navigation row. Inputs come only from the config, the
 * block decision and the theme flag, and nothing is remembered between recompositions.
 * useLightTheme is computed once and picks every palette colour. block.reason drives two separate
 * when blocks, one for the badge and one for the button. Config flags independently add or remove
 * the hint, footer, stats pill, button area and nav items.
 */
package io.github.pridavel.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape

import androidx.compose.material3.Surface
import androidx.compose.material3.Text

import androidx.compose.runtime.Composable

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.pridavel.core.i18n.AppStrings
import io.github.pridavel.core.logic.TimeFormatter
import io.github.pridavel.core.model.BlockReason
import io.github.pridavel.core.model.GateDecision
import io.github.pridavel.core.model.ModuleConfig

/**
 * 拦截浮窗的预览卡片：模拟宿主页面的顶部标签栏与底部导航，中间展示拦截 badge、标题、提示语、统计与按钮。
 *
 * **状态联动**：[AppStrings] 按 [ModuleConfig.language] 取文本；提示语按 [ModuleConfig.customQuote]
 * 自定义；**主题色按 [ModuleConfig.adaptiveOverlayTheme] × 系统深浅模式** 切换浅色 / 深色。
 * [GateDecision.Block] 决定 reason badge、按钮文本与统计数据。
 *
 * **浮窗主题适配**：
 * - `adaptive=true && isDarkTheme=false` → 浅色（白底深字）
 * - 其他情况（开关关 / 系统深色） → 深色模式
 */
@Suppress("LongMethod")
@Composable
fun OverlayMockCard(
    config: ModuleConfig,
    block: GateDecision.Block,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    isDarkTheme: Boolean = isSystemInDarkTheme(),
) {
    // All visible text except the literal "+" in the nav bar is read from s, so a language change
    // re-labels the whole card in one recomposition.
    val s = AppStrings.of(config.language)

    // ── 主题计算：(adaptive && !isDark) ? 浅色 : 深色 ────────────────
    val useLightTheme = config.adaptiveOverlayTheme && !isDarkTheme
    // Each palette value is chosen by the same useLightTheme boolean, so one card never mixes
    // light and dark colours; a new colour needs both a light and a dark value here.
    val cardBg = if (useLightTheme) Color.White else Color(0xFF000000)
    val cardBorder = if (useLightTheme) Color(0x18000000) else Color(0x1FFFFFFF)
    val tabNavBg = if (useLightTheme) Color(0xFFFAFAFA) else Color(0xFF0A0A0A)
    val tabNavText = if (useLightTheme) Color(0xFF757C87) else Color(0x99FFFFFF)
    val tabNavSearchText = if (useLightTheme) Color(0xFF1A1D24) else Color(0xCCFFFFFF)
    val titleText = if (useLightTheme) Color(0xFF1A1D24) else Color(0xFFF1F4F8)
    val hintText = if (useLightTheme) Color(0xFF5C6470) else Color(0xFF9AA3B0)
    val statsBg = if (useLightTheme) Color(0xFFF3F4F6) else Color(0x14FFFFFF)
    val statsText = if (useLightTheme) Color(0xFF616A77) else Color(0xFF8A95A5)
    val captionText = if (useLightTheme) Color(0xFF7D8592) else Color(0xFF6D7785)
    val footerText = if (useLightTheme) Color(0xFF9AA1AD) else Color(0xFF545D6A)
    val navActiveText = if (useLightTheme) Color(0xFF1A1D24) else Color(0xFFFFFFFF)
    val navInactiveText = if (useLightTheme) Color(0xFF6E7682) else Color(0x99FFFFFF)
    // This is the only palette entry that ignores useLightTheme; the post button looks the same in
    // both themes.
    val navPostButtonBg = Color(0xFFFF2442)

    // Clip comes before background so the fill gets rounded corners, and the border reuses the
    // same 24.dp shape so the outline follows the clipped edge; the caller's modifier is applied
    // before fillMaxWidth.
    Column(
        modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(cardBg)
            .border(1.dp, cardBorder, RoundedCornerShape(24.dp))
    ) {
        // 顶部模拟标签栏与搜索
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // These top-row labels are fixed strings from s, not live host data.
            Text(s.mockTopTabs, fontSize = 11.sp, color = tabNavText)
            Text(s.mockSearch, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = tabNavSearchText)
        }
        Box(
            Modifier.fillMaxWidth().padding(
                horizontal = if (compact) 16.dp else 22.dp,
                vertical = if (compact) 18.dp else 30.dp,
            ),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {

                // 按拦截原因选择 badge 文本与配色
                val badgeBg: Color
                // These vals have no initializer, so every branch of the when below must assign
                // all four, or the compiler rejects the later reads; a new BlockReason value needs
                // its own branch here.
                val badgeText: Color
                val badgeBorder: Color
                val badgeLabel: String
                when (block.reason) {
                    BlockReason.READY_TO_BROWSE -> {
                        badgeLabel = s.badgeFocus
                        if (useLightTheme) {
                            badgeBg = Color(0xFFFFF0F2)
                            badgeText = Color(0xFFE02441)
                            badgeBorder = Color(0x2EE02441)
                        } else {
                            badgeBg = Color(0xFF2E161B)
                            badgeText = Color(0xFFFF8A9A)
                            badgeBorder = Color(0x44FF8A9A)
                        }
                    }
                    BlockReason.TIMER_DISABLED -> {
                        badgeLabel = s.badgeHardcore
                        if (useLightTheme) {
                            badgeBg = Color(0xFFF1F3F5)
                            badgeText = Color(0xFF555E6B)
                            badgeBorder = Color(0x1F000000)
                        } else {
                            badgeBg = Color(0xFF1D2228)
                            badgeText = Color(0xFFB0BEC5)
                            badgeBorder = Color(0x2AFFFFFF)
                        }
                    }
                    BlockReason.COOLDOWN -> {
                        badgeLabel = s.badgeCooldown
                        if (useLightTheme) {
                            badgeBg = Color(0xFFFFF5E6)
                            badgeText = Color(0xFFB86B00)
                            badgeBorder = Color(0x33B86B00)
                        } else {
                            badgeBg = Color(0xFF2E2314)
                            badgeText = Color(0xFFFFCC80)
                            badgeBorder = Color(0x44FFCC80)
                        }
                    }
                    BlockReason.CURFEW -> {
                        badgeLabel = s.badgeCurfew
                        if (useLightTheme) {
                            badgeBg = Color(0xFFF5EEFA)
                            badgeText = Color(0xFF7B3FA0)
                            badgeBorder = Color(0x337B3FA0)
                        } else {
                            badgeBg = Color(0xFF281D30)
                            badgeText = Color(0xFFCE93D8)
                            badgeBorder = Color(0x44CE93D8)
                        }
                    }
                    // Both quota reasons share one badge text and colour set; they differ only in
                    // the button section further down.
                    BlockReason.DAILY_MINUTES_EXCEEDED,
                    BlockReason.DAILY_SESSIONS_EXCEEDED -> {
                        badgeLabel = s.badgeQuotaFull
                        if (useLightTheme) {
                            badgeBg = Color(0xFFFDEEEF)
                            badgeText = Color(0xFFC6283D)
                            badgeBorder = Color(0x33C6283D)
                        } else {
                            badgeBg = Color(0xFF2F1B1D)
                            badgeText = Color(0xFFEF9A9A)
                            badgeBorder = Color(0x44EF9A9A)
                        }
                    }
                }
                // A 999.dp corner radius is larger than half the badge height, so the badge is
                // always drawn as a full pill, whatever the text length.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = badgeBg,
                    border = BorderStroke(1.dp, badgeBorder),
                ) {
                    Text(badgeLabel,
                        Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        fontSize = 11.sp, fontWeight = FontWeight.Bold, color = badgeText)
                }
                Spacer(Modifier.height(14.dp))
                Text(s.overlayTitle, fontSize = if (compact) 17.sp else 20.sp,
                    fontWeight = FontWeight.Bold, color = titleText,
                    textAlign = TextAlign.Center)
                // showHint gates both this quote and the footer line near the end, so turning it
                // off removes both together.
                if (config.showHint) {
                    Spacer(Modifier.height(6.dp))
                    Text(s.resolveQuote(config.customQuote), fontSize = 13.sp, color = hintText,
                        textAlign = TextAlign.Center)
                }

                // 今日拦截与浏览统计（showQuotaOnOverlay 总开关）
                if (config.showQuotaOnOverlay) {
                    // Builds up to two parts. The intercepted count is added only when it is
                    // positive. Browsed time is always shown as used-of-max when the daily limit
                    // is on, even at 0, and otherwise only when used > 0. Example: intercepted 3,
                    // limit on, 12 of 60 gives two parts joined by "  |  ". Intercepted 0, limit
                    // off, used 0 gives an empty list.
                    val statParts = buildList {
                        block.interceptedToday.takeIf { it > 0 }
                            ?.let { add(s.overlayStatIntercepted(it)) }
                        if (config.dailyLimitEnabled) {
                            add(s.overlayStatBrowsedOf(block.dailyUsedMinutes, block.dailyMaxMinutes))
                        } else if (block.dailyUsedMinutes > 0) {
                            add(s.overlayStatBrowsed(block.dailyUsedMinutes))
                        }
                    }.joinToString("  |  ")
                    // joinToString on an empty list returns an empty string, so this check drops
                    // both the stats pill and its spacer when there is nothing to show.
                    if (statParts.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        Surface(shape = RoundedCornerShape(10.dp), color = statsBg) {
                            Text(statParts,
                                Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                fontSize = 11.sp, color = statsText)
                        }
                    }
                }

                // 按钮区（timerEnabled 总开关；无计时器时完全跳过）
                if (config.timerEnabled) {
                    // The spacer sits inside the timerEnabled check, so no gap is left behind when
                    // the button area is off.
                    Spacer(Modifier.height(18.dp))
                    // Same definite-assignment pattern as the badge: each branch below must set
                    // all five values.
                    val btnFill: Color
                    val btnText: Color
                    val btnBorder: Color
                    val btnLabel: String
                    val btnHint: String
                    when (block.reason) {
                        BlockReason.READY_TO_BROWSE -> {
                            // cooldownText is computed even when cooldownMinutes is 0, but it is
                            // read only in the cooldown branch.
                            val cooldownText = s.formatDuration(config.cooldownMinutes)
                            // Example: cooldownMinutes 10 gives the caption with session minutes
                            // plus the formatted cooldown, while 0 gives the caption with session
                            // minutes only.
                            btnHint = if (config.cooldownMinutes > 0) {
                                s.overlayBrowseCaptionWithCooldown(config.defaultSessionMinutes, cooldownText)
                            } else {
                                s.overlayBrowseCaptionNoCooldown(config.defaultSessionMinutes)
                            }
                            btnLabel = s.overlayBrowseButton
                            if (useLightTheme) {
                                // Same fill value as navPostButtonBg, with white text in the light
                                // theme.
                                btnFill = Color(0xFFFF2442)
                                btnText = Color.White
                                btnBorder = Color.Unspecified
                            } else {
                                btnFill = Color(0xFFFF7A8C)
                                btnText = Color(0xFF33060E)
                                btnBorder = Color.Unspecified
                            }
                        }
                        BlockReason.COOLDOWN -> {
                            // The remaining milliseconds are formatted once per composition.
                            // Nothing here schedules a recomposition, so the label changes only
                            // when the caller passes a new block.
                            val cdText = TimeFormatter.formatCountdown(block.cooldownRemainingMs)
                            btnLabel = s.overlayCooldownButton(cdText)
                            btnHint = s.overlayCooldownCaption
                            if (useLightTheme) {
                                btnFill = Color(0xFFF4F5F7)
                                btnText = Color(0xFF555E6B)
                                btnBorder = Color(0x1A000000)
                            } else {
                                btnFill = Color(0xFF191D24)
                                btnText = Color(0xFFC2C9D2)
                                btnBorder = Color(0x30FFFFFF)
                            }
                        }
                        BlockReason.CURFEW -> {
                            // A null curfewWindowText is passed as an empty string rather than
                            // skipping the button.
                            btnLabel = s.overlayCurfewButton(block.curfewWindowText ?: "")
                            btnHint = s.overlayCurfewCaption
                            if (useLightTheme) {
                                btnFill = Color(0xFFF6F1FA)
                                btnText = Color(0xFF6D3A8C)
                                btnBorder = Color(0x267B3FA0)
                            } else {
                                btnFill = Color(0xFF1D1924)
                                btnText = Color(0xFFC5B4CC)
                                btnBorder = Color(0x30CE93D8)
                            }
                        }
                        BlockReason.DAILY_MINUTES_EXCEEDED -> {
                            btnLabel = s.overlayDailyMinButton
                            // dayResetHour is converted to minutes of the day before formatting,
                            // for example dayResetHour 4 gives 240.
                            btnHint = s.overlayDailyMinCaption(
                                TimeFormatter.formatClockMinute(config.dayResetHour * 60),
                            )
                            if (useLightTheme) {
                                btnFill = Color(0xFFFDF0F1)
                                btnText = Color(0xFFB02B3D)
                                btnBorder = Color(0x26C6283D)
                            } else {
                                btnFill = Color(0xFF24191B)
                                btnText = Color(0xFFD9B0B2)
                                btnBorder = Color(0x30EF9A9A)
                            }
                        }
                        // The colours are identical to DAILY_MINUTES_EXCEEDED; only the label and
                        // the session-count caption differ.
                        BlockReason.DAILY_SESSIONS_EXCEEDED -> {
                            btnLabel = s.overlayDailySessButton
                            btnHint = s.overlayDailySessCaption(
                                block.dailySessionsUsed, block.dailyMaxSessions,
                            )
                            if (useLightTheme) {
                                btnFill = Color(0xFFFDF0F1)
                                btnText = Color(0xFFB02B3D)
                                btnBorder = Color(0x26C6283D)
                            } else {
                                btnFill = Color(0xFF24191B)
                                btnText = Color(0xFFD9B0B2)
                                btnBorder = Color(0x30EF9A9A)
                            }
                        }
                        BlockReason.TIMER_DISABLED -> {
                            btnLabel = ""
                            btnFill = Color.Transparent
                            btnText = Color.Unspecified
                            btnBorder = Color.Unspecified
                            btnHint = ""
                        }
                    }
                    // One check guards both the button and its caption. A reason with a non-empty
                    // label and an empty hint would still draw the spacer and an empty caption.
                    if (btnLabel.isNotEmpty()) {
                        // The minimum width keeps short labels from giving a narrow button; longer
                        // labels widen it.
                        Surface(
                            modifier = Modifier.widthIn(min = 168.dp),
                            shape = RoundedCornerShape(28.dp),
                            color = btnFill,
                            border = if (btnBorder != Color.Unspecified) BorderStroke(1.dp, btnBorder) else null,
                        ) {
                            Text(btnLabel,
                                Modifier.padding(horizontal = 24.dp, vertical = 11.dp),
                                fontSize = 14.sp, fontWeight = FontWeight.Bold, color = btnText,
                                textAlign = TextAlign.Center,
                            )
                        }
                        // The caption is drawn in captionText for every reason, so only the button
                        // itself changes colour per reason.
                        Spacer(Modifier.height(8.dp))
                        Text(btnHint, fontSize = 11.sp, color = captionText,
                            textAlign = TextAlign.Center)
                    }
                }

                // 底部提示语（showHint 开关）
                if (config.showHint) {
                    // Last line of the centered column; it shares the showHint flag with the quote
                    // above.
                    Spacer(Modifier.height(16.dp))
                    Text(s.overlayFooterHint, fontSize = 11.sp, color = footerText,
                        textAlign = TextAlign.Center)
                }
            }
        }

        // ── 底部导航栏 ──────────────────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth().background(tabNavBg)
                .padding(horizontal = 22.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Home is always present and is the only item in active styling; Me at the end is also
            // always present.
            Text(s.mockNavHome, fontSize = 11.sp, color = navActiveText,
                fontWeight = FontWeight.ExtraBold)
            // Each hide flag removes its item outright. SpaceEvenly then spreads the remaining
            // items so no gap is left where an item was removed.
            if (!config.hideMarketTab) {
                Text(s.mockNavMarket, fontSize = 11.sp, color = navInactiveText)
            }
            if (!config.hidePostButton) {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = navPostButtonBg,
                ) {
                    // The glyph is a literal, not taken from s, so it is the same in every
                    // language.
                    Text("+", fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
                }
            }
            if (!config.hideMessagesTab) {
                Text(s.mockNavInbox, fontSize = 11.sp, color = navInactiveText)
            }
            Text(s.mockNavMe, fontSize = 11.sp, color = navInactiveText)
        }
    }
}
