/*
 * Robolectric tests for hiding bottom-bar tabs and for classifying tabs. The first test registers
 * BridgeProvider and saves a config with two hide flags through LocalStore. It then installs
 * XhsBottomBarGuard and plays the host's Activity.onResume through XposedBridge.invokeHooked,
 * whose lambda is the original method body and returns null. The second test calls
 * XhsBottomBarMatcher.classifyTab directly.
 */
package io.github.pridavel

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.robv.android.xposed.XposedBridge
import io.github.pridavel.core.logic.BottomTabKind
import io.github.pridavel.core.logic.XhsBottomBarMatcher
import io.github.pridavel.hook.XhsBottomBarGuard
import io.github.pridavel.ipc.BridgeProvider
import io.github.pridavel.ipc.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

class IndexActivity : Activity() {
    lateinit var tabs: List<TextView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bar = BottomTabBarLayout(this)
        // Five clickable tabs in a fixed order; the visibility assertion below checks them by
        // position.
        tabs = listOf("首页", "市集", "发布", "消息", "我").map { label -> TextView(this).apply { text = label; isClickable = true } }
        tabs.forEach { bar.addView(it) }
        setContentView(bar)
    }
}

/**
 * Adds nothing to LinearLayout; only its type differs.
 */
class BottomTabBarLayout(context: Context) : LinearLayout(context)

@RunWith(RobolectricTestRunner::class)
class BottomBarTest {
    @Test
    fun hostResumeHidesTheTabsTheConfigNames() {
        Robolectric.setupContentProvider(BridgeProvider::class.java, "io.github.pridavel.config")
        val activity = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
        val store = LocalStore(activity)
        store.writeConfig(store.readConfig().copy(hideMarketTab = true, hideMessagesTab = true))
        XhsBottomBarGuard().install()
        XposedBridge.invokeHooked(Activity::class.java, "onResume", activity, arrayOf()) { null }
        // The two flagged tabs, the second and fourth, become GONE rather than INVISIBLE, so the
        // remaining tabs close the gap; the rest stay VISIBLE.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE), activity.tabs.map { it.visibility })
        // A hidden tab is also made non-clickable.
        assertEquals(false, activity.tabs[1].isClickable)
    }

    @Test
    fun tabsClassifyByEntryThenDescriptionThenTitle() {
        // An entry id decides even when the description is the fourth tab's label; with no entry
        // or description the title decides, and an unknown title gives OTHER.
        assertEquals(BottomTabKind.ME, XhsBottomBarMatcher.classifyTab("index_me", "消息", null))
        assertEquals(BottomTabKind.MESSAGES, XhsBottomBarMatcher.classifyTab(null, null, "Messages"))
        assertEquals(BottomTabKind.OTHER, XhsBottomBarMatcher.classifyTab(null, null, "Video"))
    }
}
