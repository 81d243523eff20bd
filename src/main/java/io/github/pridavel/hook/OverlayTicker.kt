/*
 * While the renderer still returns a Block decision, each run redraws the overlay with the current
 * config and palette and posts itself again on the overlay. It stops once the overlay detaches or
 * the gate no longer blocks.
 */
package io.github.pridavel.hook

import android.view.View
import io.github.pridavel.core.model.BlockReason
import io.github.pridavel.core.model.GateDecision

/** 覆盖层仍处于拦截状态时定期刷新其内容 */
class OverlayTicker(
    private val overlay: View,
    private val renderer: XhsOverlayRenderer
) : Runnable {
    override fun run() {
        if (!overlay.isAttachedToWindow) return
        val config = HostBridgeClient.config
        val decision = renderer.evaluateCurrentGate()
        if (decision is GateDecision.Block) {
            val palette = renderer.resolvePalette(overlay.context, config)
            renderer.refreshOverlayBindings(overlay, config, decision, palette)
            // Cooldown blocks refresh every 1000 ms, and every other block reason every 5000 ms.
            val nextDelay = if (decision.reason == BlockReason.COOLDOWN) 1000L else 5000L
            overlay.postDelayed(this, nextDelay)
        }
    }
}
