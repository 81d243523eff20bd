/*
 * Draws the block overlay over a feed root with plain views (badge, title, quote, stats, button,
 * caption), the floating countdown pill on the activity's decor view, the duration picker and the
 * end-early dialog. It evaluates the gate, starts and ends sessions only through the three
 * callbacks that XhsFeedGuard hands it.
 */
package io.github.pridavel.hook

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.github.pridavel.core.i18n.AppStrings
import io.github.pridavel.core.logic.TimeFormatter
import io.github.pridavel.core.model.BlockReason
import io.github.pridavel.core.model.GateDecision
import io.github.pridavel.core.model.ModuleConfig
import java.lang.ref.WeakReference
import java.util.function.IntConsumer
import kotlin.jvm.internal.Ref

/**
 * Builds and refreshes the block overlay and the countdown pill, and opens the duration picker and
 * the end-early dialog. It keeps no gate state of its own. The overlay's texts come from the
 * GateDecision.Block passed in, and onOverlayButtonClicked runs evaluate again to choose a dialog.
 * The overlay is found again by its tag among the feed root's direct children, so repeated
 * ensureOverlay calls rebind one overlay rather than stacking more. Language and session defaults
 * are read from HostBridgeClient.config each time a dialog opens or the pill updates.
 */
class XhsOverlayRenderer(
    private val evaluate: () -> GateDecision,
    private val start: (Int, Context?) -> Unit,
    private val endEarly: (Context?) -> Unit,
) {
    /**
     * Each field is a packed ARGB colour int, as accepted by setBackgroundColor and setTextColor.
     */
    data class Palette(val background: Int, val text: Int, val subText: Int, val buttonBg: Int, val buttonText: Int)

    /**
     * A weak reference, so the renderer does not keep a finished activity's pill, and through it
     * the activity, alive.
     */
    private var pillRef: WeakReference<TextView>? = null

    fun evaluateCurrentGate(): GateDecision = evaluate()

    /** Light when the adaptive theme is on and the host is not in night mode, dark otherwise. */
    fun resolvePalette(ctx: Context, config: ModuleConfig): Palette {
        // Only UI_MODE_NIGHT_YES counts as night; an undefined night mode gets the light palette
        // when the adaptive theme is on.
        val night = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        return if (config.adaptiveOverlayTheme && !night) {
            Palette(Color.WHITE, 0xFF1A1D24.toInt(), 0xFF5C6470.toInt(), 0xFFFF2442.toInt(), Color.WHITE)
        } else {
            Palette(Color.BLACK, 0xFFF1F4F8.toInt(), 0xFF9AA3B0.toInt(), 0xFFFF7A8C.toInt(), 0xFF33060E.toInt())
        }
    }

    /**
     * Looks only at direct children, takes the first one carrying the overlay tag, and yields null
     * when none matches or the match is not a ViewGroup.
     */
    private fun findOverlay(root: ViewGroup): ViewGroup? =
        (0 until root.childCount).map { root.getChildAt(it) }
            .firstOrNull { it?.tag == HookAnchors.OVERLAY_TAG } as? ViewGroup

    fun removeOverlay(root: ViewGroup) {
        findOverlay(root)?.let { root.removeView(it) }
    }

    /**
     * With an overlay already present, only its texts and colours are rebound, and no new tick is
     * posted. Otherwise the overlay is built, added and bound.
     */
    fun ensureOverlay(root: ViewGroup, config: ModuleConfig, decision: GateDecision.Block) {
        val ctx = root.context
        val palette = resolvePalette(ctx, config)
        val existing = findOverlay(root)
        if (existing != null) {
            refreshOverlayBindings(existing, config, decision, palette)
            return
        }
        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        // Children in a fixed order: badge, title, quote, stats, button, caption.
        repeat(6) { column.addView(TextView(ctx).apply { gravity = Gravity.CENTER; setPadding(24, 12, 24, 12) }) }
        // Index 4 is the button slot. It gets the same listener kind as the pill: code 2 with this
        // renderer.
        column.getChildAt(4).setOnClickListener(SwitchClickListener(2, this))
        val overlay = FrameLayout(ctx).apply {
            tag = HookAnchors.OVERLAY_TAG
            // A clickable view consumes the touches that land on it, so taps on the overlay do not
            // reach the feed beneath.
            isClickable = true
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the column spans the width, takes its
            // own height and is centred.
            addView(column, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        }
        // Added last and sized to fill the root, so by default it draws above the feed's earlier
        // children.
        root.addView(overlay, ViewGroup.LayoutParams(-1, -1))
        refreshOverlayBindings(overlay, config, decision, palette)
        // The first tick is scheduled only here, one second after the overlay is built.
        overlay.postDelayed(OverlayTicker(overlay, this), 1000L)
    }

    /**
     * Expects the shape ensureOverlay builds, with a column as first child holding six TextViews;
     * any other shape fails with ClassCastException.
     */
    fun refreshOverlayBindings(overlay: View, config: ModuleConfig, decision: GateDecision.Block, palette: Palette) {
        val s = AppStrings.of(config.language)
        val column = (overlay as ViewGroup).getChildAt(0) as ViewGroup
        val views = (0 until 6).map { column.getChildAt(it) as TextView }
        overlay.setBackgroundColor(palette.background)
        // Both whens are expressions over BlockReason, so a new reason will not compile until it
        // has a branch in each.
        val badge = when (decision.reason) {
            BlockReason.READY_TO_BROWSE -> s.badgeFocus
            BlockReason.TIMER_DISABLED -> s.badgeHardcore
            BlockReason.COOLDOWN -> s.badgeCooldown
            BlockReason.CURFEW -> s.badgeCurfew
            BlockReason.DAILY_MINUTES_EXCEEDED, BlockReason.DAILY_SESSIONS_EXCEEDED -> s.badgeQuotaFull
        }
        // Ready with a 15-minute default and 30-minute cooldown gives the caption "15 min by
        // default, then 30 min cooldown"; with no cooldown, just "15 min by default".
        // TIMER_DISABLED yields empty strings, which hides both slots.
        val (button, caption) = when (decision.reason) {
            BlockReason.READY_TO_BROWSE -> s.overlayBrowseButton to
                if (config.cooldownMinutes > 0) s.overlayBrowseCaptionWithCooldown(config.defaultSessionMinutes, s.formatDuration(config.cooldownMinutes))
                else s.overlayBrowseCaptionNoCooldown(config.defaultSessionMinutes)
            BlockReason.COOLDOWN -> s.overlayCooldownButton(TimeFormatter.formatCountdown(decision.cooldownRemainingMs)) to s.overlayCooldownCaption
            BlockReason.CURFEW -> s.overlayCurfewButton(decision.curfewWindowText ?: "") to s.overlayCurfewCaption
            // Reset hour 4 gives formatClockMinute(240), i.e. "04:00".
            BlockReason.DAILY_MINUTES_EXCEEDED -> s.overlayDailyMinButton to s.overlayDailyMinCaption(TimeFormatter.formatClockMinute(config.dayResetHour * 60))
            BlockReason.DAILY_SESSIONS_EXCEEDED -> s.overlayDailySessButton to s.overlayDailySessCaption(decision.dailySessionsUsed, decision.dailyMaxSessions)
            BlockReason.TIMER_DISABLED -> "" to ""
        }
        // listOfNotNull drops absent parts. 3 blocks with the limit on at 12 of 60 reads "Blocked
        // 3 times today  |  Browsed 12 of 60 min". No blocks and no limit with 0 minutes leaves an
        // empty string, hiding the stats slot.
        val stats = listOfNotNull(
            decision.interceptedToday.takeIf { it > 0 }?.let { s.overlayStatIntercepted(it) },
            if (config.dailyLimitEnabled) s.overlayStatBrowsedOf(decision.dailyUsedMinutes, decision.dailyMaxMinutes)
            else decision.dailyUsedMinutes.takeIf { it > 0 }?.let { s.overlayStatBrowsed(it) },
        ).joinToString("  |  ")
        // The order matches the six slots: badge, title, quote, stats, button, caption. A setting
        // that is off contributes an empty string.
        val texts = listOf(
            badge, s.overlayTitle, if (config.showHint) s.resolveQuote(config.customQuote) else "",
            if (config.showQuotaOnOverlay) stats else "", if (config.timerEnabled) button else "",
            if (config.timerEnabled) caption else "",
        )
        views.forEachIndexed { i, v ->
            v.text = texts[i]
            // Empty slots become GONE, so they take no space and the remaining lines close up.
            v.visibility = if (texts[i].isEmpty()) View.GONE else View.VISIBLE
            // The title, at index 1, gets the main text colour and the rest the secondary colour;
            // the button's colour is overridden just below.
            v.setTextColor(if (i == 1) palette.text else palette.subText)
        }
        views[4].setTextColor(palette.buttonText)
        // A new rounded drawable is made on each refresh, so palette changes reach the button.
        views[4].background = GradientDrawable().apply { cornerRadius = 64f; setColor(palette.buttonBg) }
    }

    fun removeFloatingPill() {
        val pill = pillRef?.get() ?: return
        (pill.parent as? ViewGroup)?.removeView(pill)
        pillRef = null
    }

    /**
     * The remembered pill is reused only if it still sits in this activity's decor view. Otherwise
     * a new pill is made, added there and remembered in place of the old one. The caller decides
     * inLast30s.
     */
    fun showOrUpdateFloatingPill(activity: Activity?, remainingMs: Long, inLast30s: Boolean) {
        if (activity == null || activity.isFinishing) return
        val decor = activity.window?.decorView as? ViewGroup ?: return
        val pill = pillRef?.get()?.takeIf { it.parent === decor } ?: TextView(activity).apply {
            setPadding(32, 12, 32, 12)
            setTextColor(Color.WHITE)
            setOnClickListener(SwitchClickListener(2, this@XhsOverlayRenderer))
            // Layout parameter values are pixels: the pill sits centred at the top, 120 px down.
            decor.addView(this, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = 120 })
            pillRef = WeakReference(this)
        }
        val lang = HostBridgeClient.config.language
        pill.text = AppStrings.of(lang).pillRemaining(TimeFormatter.formatCountdown(remainingMs))
        // Red in the last 30 seconds, grey before.
        pill.background = GradientDrawable().apply {
            cornerRadius = 48f
            setColor(if (inLast30s) 0xFFE02441.toInt() else 0xCC333333.toInt())
        }
    }

    /**
     * Quick-duration rows and the typed field share one value. On confirm, the listener receives
     * the shared model, the field, the start callback, mode 1 and the dialog.
     */
    private fun showDurationPicker(activity: Activity) {
        val s = AppStrings.of(HostBridgeClient.config.language)
        val dialog = Dialog(activity)
        // An IntRef so the row click lambdas and the confirm handler read and write the same
        // value; it starts at the configured default.
        val model = Ref.IntRef().apply { element = HostBridgeClient.config.defaultSessionMinutes }
        // The wrapped IntConsumer calls start with the chosen minutes and this activity.
        val callback = Ref.ObjectRef<IntConsumer>().apply { element = IntConsumer { start(it, activity) } }
        val input = EditText(activity).apply {
            // A plain number input type has no sign, so typed text is digits only.
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = s.pickerCustomHint
        }
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        column.addView(TextView(activity).apply { text = s.pickerTitle })
        for (minutes in ModuleConfig.QUICK_DURATIONS_MIN) {
            column.addView(TextView(activity).apply {
                text = s.formatDuration(minutes)
                setPadding(0, 24, 0, 24)
                // A tap also writes the minutes into the field. Typed text wins on confirm, so
                // keeping the two equal makes the tap take effect.
                setOnClickListener { model.element = minutes; input.setText(minutes.toString()) }
            })
        }
        column.addView(input)
        column.addView(TextView(activity).apply {
            text = s.pickerConfirm
            setPadding(0, 24, 0, 24)
            setOnClickListener(OverlayClickListener(model, input, callback, 1, dialog, this@XhsOverlayRenderer, activity))
        })
        column.addView(TextView(activity).apply {
            text = s.pickerCancel
            setOnClickListener(SwitchClickListener(0, dialog))
        })
        dialog.setContentView(column)
        dialog.show()
    }

    /**
     * Confirm dismisses the dialog before calling endEarly with the activity; the keep option only
     * gets a listener with code 1 and the dialog.
     */
    private fun showEndEarlyDialog(activity: Activity) {
        val s = AppStrings.of(HostBridgeClient.config.language)
        val dialog = Dialog(activity)
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        column.addView(TextView(activity).apply { text = s.earlyEndTitle })
        column.addView(TextView(activity).apply {
            text = s.earlyEndConfirm
            setPadding(0, 24, 0, 24)
            setOnClickListener { dialog.dismiss(); endEarly(activity) }
        })
        column.addView(TextView(activity).apply {
            text = s.earlyEndKeep
            setOnClickListener(SwitchClickListener(1, dialog))
        })
        dialog.setContentView(column)
        dialog.show()
    }

    companion object {
        @JvmStatic
        fun onPickerCancelClicked(dialog: Dialog, view: View) = dialog.dismiss()

        @JvmStatic
        fun onEarlyEndKeepClicked(dialog: Dialog, view: View) = dialog.dismiss()

        /** The overlay's button opens the picker when a session may start; the pill offers to end one early. */
        @JvmStatic
        fun onOverlayButtonClicked(renderer: XhsOverlayRenderer, view: View) {
            // A view whose context is not itself an Activity, such as a wrapper, does nothing.
            val activity = view.context as? Activity ?: return
            // Only two cases act: a timer-driven Allow opens the end-early dialog, and a
            // ready-to-browse Block opens the picker. Any other decision is ignored.
            when (val d = renderer.evaluate()) {
                is GateDecision.Allow -> if (d.isFromTimer) renderer.showEndEarlyDialog(activity)
                is GateDecision.Block -> if (d.reason == BlockReason.READY_TO_BROWSE) renderer.showDurationPicker(activity)
            }
        }

        /** Typed minutes win over the picked quick duration; the start is handed on after the dialog closes. */
        @JvmStatic
        fun onDurationConfirmClicked(
            model: Ref.IntRef,
            input: EditText,
            callback: Ref.ObjectRef<IntConsumer>,
            mode: Int,
            dialog: Dialog,
            renderer: XhsOverlayRenderer,
            activity: Activity,
            view: View,
        ) {
            // " 20 " gives 20. An empty field, non-digit text, or a number too big for Int makes
            // toIntOrNull return null, so the shared model value is used instead.
            val minutes = input.text?.toString()?.trim()?.toIntOrNull() ?: model.element
            // Zero returns before dismissing, so the dialog stays open.
            if (minutes <= 0) return
            dialog.dismiss()
            // Posting to the decor view queues the start on the UI thread's message queue, after
            // the current click handling.
            activity.window.decorView.post(SwitchRunnable(minutes, mode, callback.element))
        }
    }
}
