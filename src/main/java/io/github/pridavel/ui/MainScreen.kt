/*
 * The module's settings screen: gate state with a preview of the overlay, today's usage, and one
 * row per setting. Every change goes back through onConfigChange, which saves and returns the new
 * config; ending a running session from here is a force-lock request that the host picks up.
 */
package io.github.pridavel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import io.github.pridavel.core.i18n.AppStrings
import io.github.pridavel.core.logic.TimeFormatter
import io.github.pridavel.core.model.AppLanguage
import io.github.pridavel.core.model.GateDecision
import io.github.pridavel.core.model.ModuleConfig
import io.github.pridavel.core.model.TimerSnapshot
import io.github.pridavel.core.model.UsageSummary
import io.github.pridavel.ui.components.AppIcons
import io.github.pridavel.ui.components.OverlayMockCard

/** Whether the limit and curfew rows are unfolded; they start folded. */
fun createInitialState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Draws every row from the config passed in and keeps no copy of it. Each control builds
 * config.copy with one field changed and hands it to onConfigChange, so a switch or counter only
 * moves once the caller passes the new config back. The launcher-icon row is the exception: its
 * state and callback come in separately and never touch the config.
 */
@Composable
fun SettingsContent(
    config: ModuleConfig,
    usageSummary: UsageSummary,
    mirroredTimer: TimerSnapshot,
    language: AppLanguage,
    gateDecision: GateDecision,
    launcherHidden: Boolean,
    hostVersionName: String?,
    onConfigChange: (ModuleConfig) -> Unit,
    onLauncherHiddenChange: (Boolean) -> Unit,
    onOpenXhs: () -> Unit,
) {
    // Labels follow the language argument, not config.language, so a language button takes effect
    // once the caller passes the new language in.
    val s = AppStrings.of(language)
    // The fold flag is the only local state; remember keeps it across recompositions.
    var limitsOpen by remember { createInitialState() }
    Surface(Modifier.fillMaxSize()) {
        // Modifier order matters here. System-bar insets are taken outside the scroll, so content
        // never scrolls under them, while the 16 dp padding sits inside and scrolls with the rows.
        Column(
            Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Section(AppIcons.buildInfoIcon(), s.settingsTitle)
            Text(s.settingsHostVersion(hostVersionName))
            // A blocking decision shows a compact preview of the overlay with the same config and
            // decision; an allowing one shows a single line.
            when (gateDecision) {
                is GateDecision.Block -> OverlayMockCard(config, gateDecision, compact = true)
                is GateDecision.Allow -> Text(s.settingsGateAllowed)
            }
            // The running-session row shows only while the snapshot is unsettled and its end is
            // still ahead. The countdown is the remaining milliseconds; for example, an end 90,000
            // ms away passes 90000 to formatCountdown.
            if (!mirroredTimer.settled && mirroredTimer.browseUntilWallMs > System.currentTimeMillis()) {
                Text(s.settingsTimerRunning(TimeFormatter.formatCountdown(mirroredTimer.browseUntilWallMs - System.currentTimeMillis())))
                // Ending sets forceLockRequestedAtMs to the current time rather than a flag, so
                // each press saves a config that differs from the one before.
                TextButton(onClick = { onConfigChange(config.copy(forceLockRequestedAtMs = System.currentTimeMillis())) }) {
                    Text(s.settingsEndNow)
                }
            }
            // The day's heading carries four figures: intercepts, sessions, minutes browsed and
            // the streak in days.
            Section(AppIcons.buildChartIcon(), s.settingsToday(
                usageSummary.today.interceptedCount, usageSummary.today.sessionsCount,
                usageSummary.today.browsedMinutes, usageSummary.streakDays,
            ))
            Section(AppIcons.buildHomeIcon(), s.settingsMaster)
            SwitchRow(s.settingsMaster, config.masterEnabled) { onConfigChange(config.copy(masterEnabled = it)) }
            SwitchRow(s.settingsMute, config.mutePlayer) { onConfigChange(config.copy(mutePlayer = it)) }
            SwitchRow(s.settingsAllowFollow, config.allowFollowTab) { onConfigChange(config.copy(allowFollowTab = it)) }
            SwitchRow(s.settingsAdaptive, config.adaptiveOverlayTheme) { onConfigChange(config.copy(adaptiveOverlayTheme = it)) }
            SwitchRow(s.settingsHideMarket, config.hideMarketTab) { onConfigChange(config.copy(hideMarketTab = it)) }
            SwitchRow(s.settingsHidePost, config.hidePostButton) { onConfigChange(config.copy(hidePostButton = it)) }
            SwitchRow(s.settingsHideMessages, config.hideMessagesTab) { onConfigChange(config.copy(hideMessagesTab = it)) }
            SwitchRow(s.settingsShowHint, config.showHint) { onConfigChange(config.copy(showHint = it)) }
            SwitchRow(s.settingsShowQuota, config.showQuotaOnOverlay) { onConfigChange(config.copy(showQuotaOnOverlay = it)) }
            Section(AppIcons.buildTimerIcon(), s.settingsTimer)
            SwitchRow(s.settingsTimer, config.timerEnabled) { onConfigChange(config.copy(timerEnabled = it)) }
            SwitchRow(s.settingsRemind, config.remindEnabled) { onConfigChange(config.copy(remindEnabled = it)) }
            // Session length moves in 5-minute steps and cooldown in 15; StepRow checks no range,
            // so any bounds are up to onConfigChange.
            StepRow(s.settingsSessionMinutes, config.defaultSessionMinutes, 5) { onConfigChange(config.copy(defaultSessionMinutes = it)) }
            StepRow(s.settingsCooldownMinutes, config.cooldownMinutes, 15) { onConfigChange(config.copy(cooldownMinutes = it)) }
            // Folding changes only the local flag and saves nothing.
            TextButton(onClick = { limitsOpen = !limitsOpen }) {
                Icon(AppIcons.buildMoonIcon(), contentDescription = null)
                Text(s.settingsDailyLimit + " / " + s.settingsCurfew)
            }
            // While folded, these rows are not composed at all.
            if (limitsOpen) {
                SwitchRow(s.settingsDailyLimit, config.dailyLimitEnabled) { onConfigChange(config.copy(dailyLimitEnabled = it)) }
                // Daily caps step by 15 for minutes and by 1 for sessions.
                StepRow(s.settingsDailyMinutes, config.dailyMaxMinutes, 15) { onConfigChange(config.copy(dailyMaxMinutes = it)) }
                StepRow(s.settingsDailySessions, config.dailyMaxSessions, 1) { onConfigChange(config.copy(dailyMaxSessions = it)) }
                SwitchRow(s.settingsCurfew, config.curfewEnabled) { onConfigChange(config.copy(curfewEnabled = it)) }
                // Start and end are minutes of the day; the window is shown as the two formatted
                // times joined by a dash.
                Text(s.settingsCurfewWindow(TimeFormatter.formatClockMinute(config.curfewStartMinute) + "–" +
                    TimeFormatter.formatClockMinute(config.curfewEndMinute)))
                // Both curfew ends step by 30 minutes; for example, a start of 1380 becomes 1410
                // on plus. The arrows after the label tell the two rows apart.
                StepRow(s.settingsCurfew + " ⇤", config.curfewStartMinute, 30) { onConfigChange(config.copy(curfewStartMinute = it)) }
                StepRow(s.settingsCurfew + " ⇥", config.curfewEndMinute, 30) { onConfigChange(config.copy(curfewEndMinute = it)) }
            }
            Section(AppIcons.buildSettingsIcon(), s.settingsLanguage)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button per AppLanguage entry, labelled with its id; the current language's
                // button is disabled, so it cannot resave the same value.
                for (option in AppLanguage.entries) {
                    TextButton(onClick = { onConfigChange(config.copy(language = option)) }, enabled = option != config.language) {
                        Text(option.id)
                    }
                }
            }
            SwitchRow(s.settingsDiagnostic, config.diagnosticEnabled) { onConfigChange(config.copy(diagnosticEnabled = it)) }
            // Passes the caller's callback straight through, since launcher visibility is not part
            // of the config.
            SwitchRow(s.settingsHideLauncher, launcherHidden, onLauncherHiddenChange)
            Button(onClick = onOpenXhs) { Text(s.settingsOpenHost) }
        }
    }
}

/**
 * Section heading; the icon is decorative, so contentDescription is null and accessibility
 * services read only the title.
 */
@Composable
private fun Section(icon: ImageVector, title: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, contentDescription = null)
        Text(title, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * A controlled switch: it shows the checked value it was given and only reports taps, holding no
 * state of its own.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Both buttons report the shown value plus or minus step; for example, 45 with step 15 gives 30 or
 * 60. The caller decides whether to keep it.
 */
@Composable
private fun StepRow(label: String, value: Int, step: Int, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("$label: $value", Modifier.weight(1f))
        TextButton(onClick = { onChange(value - step) }) { Text("−") }
        TextButton(onClick = { onChange(value + step) }) { Text("+") }
    }
}
