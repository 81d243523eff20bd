/*
 * The settings screen's section icons, each one plain solid shape on a 24x24 grid.
 */
package io.github.pridavel.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object AppIcons {
    /**
     * The viewport matches the 24 dp size, so one path unit is one dp.
     */
    private fun solid(name: String, shape: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .apply { path(fill = SolidColor(Color.Black), pathBuilder = shape) }
            .build()

    /**
     * A near-full circle of radius 10 about (12,12). An arc cannot end on its own start point, so
     * it stops at x 11.99 and close joins the gap.
     */
    @JvmStatic fun buildInfoIcon() = solid("info") { moveTo(12f, 2f); arcTo(10f, 10f, 0f, true, true, 11.99f, 2f); close() }

    @JvmStatic fun buildChartIcon() = solid("chart") { moveTo(4f, 20f); lineTo(4f, 10f); lineTo(9f, 10f); lineTo(9f, 4f); lineTo(15f, 4f); lineTo(15f, 14f); lineTo(20f, 14f); lineTo(20f, 20f); close() }

    @JvmStatic fun buildTimerIcon() = solid("timer") { moveTo(6f, 2f); lineTo(18f, 2f); lineTo(12f, 12f); lineTo(18f, 22f); lineTo(6f, 22f); lineTo(12f, 12f); close() }

    @JvmStatic fun buildHomeIcon() = solid("home") { moveTo(12f, 3f); lineTo(21f, 11f); lineTo(19f, 11f); lineTo(19f, 21f); lineTo(5f, 21f); lineTo(5f, 11f); lineTo(3f, 11f); close() }

    /**
     * A crescent: a large radius-10 arc out to (22,16), then a smaller radius-8 arc back to the
     * start forms the inner edge.
     */
    @JvmStatic fun buildMoonIcon() = solid("moon") { moveTo(14f, 2f); arcTo(10f, 10f, 0f, true, false, 22f, 16f); arcTo(8f, 8f, 0f, false, true, 14f, 2f); close() }

    @JvmStatic fun buildSettingsIcon() = solid("settings") { moveTo(10f, 2f); lineTo(14f, 2f); lineTo(14f, 6f); lineTo(22f, 10f); lineTo(22f, 14f); lineTo(14f, 18f); lineTo(14f, 22f); lineTo(10f, 22f); lineTo(10f, 18f); lineTo(2f, 14f); lineTo(2f, 10f); lineTo(10f, 6f); close() }
}
