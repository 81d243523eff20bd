/*
 * Robolectric test of the whole feed guard. It builds a host-like view tree, loads the module
 * through XposedEntry for the host package, and plays fragment onResume calls through
 * XposedBridge.invokeHooked. A resumed feed gets an overlay, found by HookAnchors.OVERLAY_TAG; its
 * list goes INVISIBLE and an intercept is counted. Choosing 10 minutes in the picker dialog
 * removes the overlay and starts a session, which is read back from HostBridgeClient.
 */
package io.github.pridavel

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import io.github.pridavel.hook.HookAnchors
import io.github.pridavel.hook.HostBridgeClient
import io.github.pridavel.ipc.BridgeProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Carries a layoutManager so the tree holds a staggered list for the feed check.
 */
class FakeRecyclerView(context: Context) : View(context) {
    var layoutManager: Any? = null
}

class FakeStaggeredGridLayoutManager

class FakeViewPager(context: Context) : FrameLayout(context) {
    /**
     * Always reports the first page.
     */
    fun getCurrentItem() = 0
}

class ExploreFeedFragment : Fragment()

class HomeNoteListFragment : Fragment()

@RunWith(RobolectricTestRunner::class)
class FeedGuardTest {
    @Test
    fun feedIsCoveredUntilASessionStarts() {
        Robolectric.setupContentProvider(BridgeProvider::class.java, "io.github.pridavel.config")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = FakeRecyclerView(activity).apply { layoutManager = FakeStaggeredGridLayoutManager() }
        val root = FakeViewPager(activity).apply { addView(list) }
        activity.setContentView(root)
        // The test's own class loader is given as the host's.
        XposedEntry().handleLoadPackage(XC_LoadPackage.LoadPackageParam().apply {
            packageName = "com.xingin.xhs"; classLoader = javaClass.classLoader
        })
        // Past the bridge's 3-second intercept throttle from boot.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        // A fragment of an unknown class is a feed by its staggered list on the home pager's first page.
        XposedBridge.invokeHooked(HomeNoteListFragment().apply { view = root; this.activity = activity }, "onResume")
        assertNotNull(root.findViewWithTag<FrameLayout>(HookAnchors.OVERLAY_TAG))
        val fragment = ExploreFeedFragment().apply { view = root; this.activity = activity }
        // A second resume on the same root leaves an overlay in place, and after both resumes the
        // intercept count is 1.
        XposedBridge.invokeHooked(fragment, "onResume")

        val overlay = root.findViewWithTag<FrameLayout>(HookAnchors.OVERLAY_TAG)
        assertNotNull(overlay)
        // INVISIBLE, not GONE, so the list keeps its layout space under the overlay.
        assertEquals(View.INVISIBLE, list.visibility)
        assertEquals(1, HostBridgeClient.todayUsage.interceptedCount)

        // The overlay's button opens the picker; confirming 10 minutes starts the session.
        val column = overlay.getChildAt(0) as android.view.ViewGroup
        // The overlay's column holds its button at child index 4; the test relies on that order.
        column.getChildAt(4).performClick()
        val picker = ShadowDialog.getLatestDialog()
        val pickerColumn = picker.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup
        (0 until pickerColumn.childCount).map { pickerColumn.getChildAt(it) }.filterIsInstance<EditText>().single().setText("10")
        (0 until pickerColumn.childCount).map { pickerColumn.getChildAt(it) as TextView }
            .first { it.text == io.github.pridavel.core.i18n.AppStrings.of(HostBridgeClient.config.language).pickerConfirm }.performClick()
        // Drains the main looper so any work posted by the confirm has run before the checks.
        ShadowLooper.idleMainLooper()

        assertNull(root.findViewWithTag<View>(HookAnchors.OVERLAY_TAG))
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(10, HostBridgeClient.timerSnapshot.plannedMinutes)
        assertEquals(1, HostBridgeClient.todayUsage.sessionsCount)
    }
}
