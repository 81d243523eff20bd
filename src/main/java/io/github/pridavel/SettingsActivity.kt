/*
 * Serves as both the module's settings screen and a control endpoint with no UI. When onCreate or
 * onNewIntent receives extras naming known settings, maybeHandleControlIntent folds them into the
 * stored config, writes it once and finishes the activity. Otherwise onCreate builds a Compose UI
 * seeded from LocalStore. A loop rereads the clocks, usage and mirrored timer each second, and
 * every recomposition reruns DisciplineEngine.evaluateGate on that state.
 */
package io.github.pridavel

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.github.pridavel.core.i18n.AppStrings
import io.github.pridavel.core.logic.DisciplineEngine
import io.github.pridavel.core.model.AppLanguage
import io.github.pridavel.core.model.ModuleConfig
import io.github.pridavel.ipc.LocalStore
import io.github.pridavel.ui.SettingsContent
import io.github.pridavel.ui.theme.XhsHiderTheme
import kotlinx.coroutines.delay

class SettingsActivity : ComponentActivity() {

    private val store: LocalStore by lazy { LocalStore(this) }

    /**
     * Only an explicit DISABLED state counts as hidden. The default manifest state, ENABLED, or
     * any exception from PackageManager all read as visible.
     */
    internal fun isLauncherIconHidden(): Boolean {
        return runCatching {
            packageManager.getComponentEnabledSetting(launcherAliasComponent()) ==
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }.getOrDefault(false)
    }

    /**
     * getLaunchIntentForPackage yields null when the host app is absent or has no launcher entry,
     * which leads to a localized toast instead.
     */
    internal fun launchHost(language: AppLanguage) {
        val intent = packageManager.getLaunchIntentForPackage(ModuleConfig.TARGET_PACKAGE)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else {
            Toast.makeText(this, AppStrings.of(language).toastHostNotFound, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * runCatching swallows a failing setComponentEnabledSetting, and because the toast is in the
     * same block, no toast appears in that case. DONT_KILL_APP keeps this process alive while the
     * alias flips.
     */
    internal fun setLauncherIconHidden(hidden: Boolean, language: AppLanguage) {
        val state = if (hidden) {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }
        runCatching {
            packageManager.setComponentEnabledSetting(
                launcherAliasComponent(),
                state,
                PackageManager.DONT_KILL_APP
            )
            val strings = AppStrings.of(language)
            Toast.makeText(
                this,
                if (hidden) strings.toastLauncherHidden else strings.toastLauncherRestored,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The name is built from the runtime package name, so the alias resolves under whatever
     * package this app is installed as.
     */
    private fun launcherAliasComponent(): ComponentName =
        ComponentName(this, "$packageName.LauncherAlias")

    /**
     * Returns null when the host package is missing, the lookup throws, or the package reports no
     * versionName.
     */
    private fun queryHostVersionName(): String? =
        runCatching { packageManager.getPackageInfo(ModuleConfig.TARGET_PACKAGE, 0).versionName }.getOrNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Control intents are handled before any UI is set up. When one applies changes, the
        // activity closes without ever calling setContent.
        if (maybeHandleControlIntent(intent)) {
            finish()
            return
        }
        enableEdgeToEdge()
        setContent {
            // Each state is seeded once from the store and kept across recompositions by remember.
            // Later updates come from the ticker or the callbacks.
            var config by remember { mutableStateOf(store.readConfig()) }
            var usageSummary by remember { mutableStateOf(store.readUsageSummary()) }
            var mirroredTimer by remember { mutableStateOf(store.readMirroredTimer()) }
            var launcherHidden by remember { mutableStateOf(isLauncherIconHidden()) }
            var wallClockMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
            var elapsedClockMs by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
            val hostVersion = remember { queryHostVersionName() }

            // Periodically refresh the clocks, usage and mirrored timer.
            LaunchedEffect(Unit) {
                // The loop runs while the composition is active and is cancelled with it.
                // wallClockMs is passed to readUsageSummary so the usage day matches the clock
                // sample used for the gate.
                while (true) {
                    delay(1000)
                    wallClockMs = System.currentTimeMillis()
                    // elapsedRealtime is monotonic and unaffected by wall-clock changes. Both
                    // clocks are sampled in the same tick, so evaluateGate gets a matching pair.
                    elapsedClockMs = SystemClock.elapsedRealtime()
                    usageSummary = store.readUsageSummary(wallClockMs)
                    mirroredTimer = store.readMirroredTimer()
                }
            }

            // This is recomputed on every recomposition, so at least once a second through the
            // ticker and at once after a config change. The minute of day comes from the same
            // wallClockMs rather than a fresh clock read.
            val gateDecision = DisciplineEngine.evaluateGate(
                config,
                mirroredTimer,
                usageSummary.today,
                wallClockMs,
                elapsedClockMs,
                DisciplineEngine.currentMinuteOfDay(wallClockMs)
            )

            XhsHiderTheme {
                val language = config.language
                // onConfigChange keeps the store's return value rather than newConfig, so the
                // screen shows exactly what was saved. It also rereads the mirrored timer instead
                // of waiting for the next tick. onLauncherHiddenChange sets the local flag to the
                // requested value.
                SettingsContent(
                    config = config,
                    usageSummary = usageSummary,
                    mirroredTimer = mirroredTimer,
                    language = language,
                    gateDecision = gateDecision,
                    launcherHidden = launcherHidden,
                    hostVersionName = hostVersion,
                    onConfigChange = { newConfig ->
                        config = store.writeConfig(newConfig)
                        mirroredTimer = store.readMirroredTimer()
                    },
                    onLauncherHiddenChange = { hidden ->
                        setLauncherIconHidden(hidden, language)
                        launcherHidden = hidden
                    },
                    onOpenXhs = { launchHost(language) }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Delivers control extras to an instance that is already running. The screen stays open
        // when no recognized key is present.
        if (maybeHandleControlIntent(intent)) finish()
    }

    private fun maybeHandleControlIntent(intent: Intent?): Boolean {
        // Each recognized key overrides one field, and absent keys keep the stored value. For
        // extras {master_enabled=false, cooldown_minutes=30}, two copies are made and one write
        // follows. Extras with only unknown keys return false. Bundle getBoolean and getInt fall
        // back to false and 0 when a key holds another type.
        val extras = intent?.extras ?: return false
        var config = store.readConfig()
        var changed = false
        if (extras.containsKey("master_enabled")) {
            config = config.copy(masterEnabled = extras.getBoolean("master_enabled")); changed = true
        }
        if (extras.containsKey("mute_player")) {
            config = config.copy(mutePlayer = extras.getBoolean("mute_player")); changed = true
        }
        if (extras.containsKey("allow_follow_tab")) {
            config = config.copy(allowFollowTab = extras.getBoolean("allow_follow_tab")); changed = true
        }
        if (extras.containsKey("adaptive_overlay_theme")) {
            config = config.copy(adaptiveOverlayTheme = extras.getBoolean("adaptive_overlay_theme")); changed = true
        }
        if (extras.containsKey("hide_market_tab")) {
            config = config.copy(hideMarketTab = extras.getBoolean("hide_market_tab")); changed = true
        }
        if (extras.containsKey("hide_post_button")) {
            config = config.copy(hidePostButton = extras.getBoolean("hide_post_button")); changed = true
        }
        if (extras.containsKey("hide_messages_tab")) {
            config = config.copy(hideMessagesTab = extras.getBoolean("hide_messages_tab")); changed = true
        }
        if (extras.containsKey("show_hint")) {
            config = config.copy(showHint = extras.getBoolean("show_hint")); changed = true
        }
        if (extras.containsKey("diagnostic")) {
            config = config.copy(diagnosticEnabled = extras.getBoolean("diagnostic")); changed = true
        }
        if (extras.containsKey("timer_enabled")) {
            config = config.copy(timerEnabled = extras.getBoolean("timer_enabled")); changed = true
        }
        // Permanent block mode means the session timer is switched off.
        if (extras.containsKey("permanent_block_mode")) {
            // This is applied after timer_enabled, so if both keys arrive as true, the timer ends
            // up off.
            config = config.copy(timerEnabled = !extras.getBoolean("permanent_block_mode")); changed = true
        }
        if (extras.containsKey("cooldown_minutes")) {
            config = config.copy(cooldownMinutes = extras.getInt("cooldown_minutes")); changed = true
        }
        if (extras.containsKey("default_session_minutes")) {
            config = config.copy(defaultSessionMinutes = extras.getInt("default_session_minutes")); changed = true
        }
        if (extras.containsKey("app_language")) {
            config = config.copy(language = AppLanguage.fromId(extras.getString("app_language"))); changed = true
        }
        // Nothing is written or logged when no recognized key was present.
        if (!changed) return false
        val saved = store.writeConfig(config)
        Log.i(
            ModuleConfig.LOG_TAG,
            "control intent applied ver=${saved.configVersion} master=${saved.masterEnabled} allowFollow=${saved.allowFollowTab}"
        )
        return true
    }
}
