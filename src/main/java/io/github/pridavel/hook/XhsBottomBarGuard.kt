/*
 * Hooks Activity onResume so that, for host activities whose class name contains indexactivity or
 * mainactivity, it finds the bottom tab bar and sets each classified tab's visibility,
 * clickability and enabled state from HostBridgeClient.config. Each resume attaches the bridge
 * context, refreshes config, then syncs right away and once more from a runnable posted to the
 * decor view. The found bar and its activity are cached as a weak-reference pair that
 * resolveTabBar writes and syncTracked reads, and a layout-change listener reapplies config
 * whenever the bar lays out again.
 */
package io.github.pridavel.hook

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import io.github.pridavel.XLog
import io.github.pridavel.core.logic.BottomTabKind
import io.github.pridavel.core.logic.XhsBottomBarMatcher
import io.github.pridavel.core.model.ModuleConfig
import java.lang.ref.WeakReference

class XhsBottomBarGuard {

    /**
     * Weak references keep the cache from holding a gone activity or its views alive, and these
     * fields are only replaced together, in resolveTabBar.
     */
    @Volatile
    private var cachedActivityRef: WeakReference<Activity>? = null

    @Volatile
    private var cachedTabBarRef: WeakReference<ViewGroup>? = null

    fun install() {
        try {
            XposedBridge.hookAllMethods(
                Activity::class.java,
                "onResume",
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        try {
                            val activity = param.thisObject as? Activity ?: return
                            if (!isMainHostActivity(activity)) return
                            HostBridgeClient.attachContext(activity)
                            HostBridgeClient.refreshConfigIfNeeded()
                            syncForActivity(activity)
                            // 稍后在主线程再同步一次
                            activity.window?.decorView?.post { syncForActivity(activity) }
                        } catch (t: Throwable) {
                            XLog.e("底栏 Activity#onResume 处理异常（已忽略）", t)
                        }
                    }
                }
            )
            XLog.i("已挂底栏守卫 Hook: Activity#onResume")
        } catch (t: Throwable) {
            XLog.e("挂载底栏守卫 Hook 失败", t)
        }
    }

    /**
     * The name is lowercased before a substring test, so a class named IndexActivityV2 also
     * matches.
     */
    fun isMainHostActivity(activity: Activity): Boolean {
        val name = activity.javaClass.name.lowercase()
        return name.contains("indexactivity") || name.contains("mainactivity")
    }

    fun syncForActivity(activity: Activity?) {
        if (activity == null || activity.isDestroyed || activity.isFinishing) return
        if (!isMainHostActivity(activity)) return
        val tabBar = resolveTabBar(activity) ?: return
        attachGuardListenerIfNeeded(tabBar)
        applyToTabBar(tabBar, HostBridgeClient.config)
    }

    /**
     * The cached bar is reused while it is still attached; otherwise this falls back to a full
     * sync, which returns early if the cached activity was collected, destroyed or finishing.
     */
    fun syncTracked() {
        val tabBar = cachedTabBarRef?.get()
        if (tabBar != null && tabBar.isAttachedToWindow) {
            applyToTabBar(tabBar, HostBridgeClient.config)
            return
        }
        syncForActivity(cachedActivityRef?.get())
    }

    /**
     * The cache is used only for the same activity instance with a still-attached bar; a failed
     * tree search returns null and leaves the old cache as it was.
     */
    private fun resolveTabBar(activity: Activity): ViewGroup? {
        val cachedActivity = cachedActivityRef?.get()
        val cachedBar = cachedTabBarRef?.get()
        if (cachedActivity === activity && cachedBar != null && cachedBar.isAttachedToWindow) {
            return cachedBar
        }

        val decorView = runCatching { activity.window?.decorView as? ViewGroup }.getOrNull()
            ?: return null
        val found = findTabBarInTree(decorView, 0) ?: return null
        cachedActivityRef = WeakReference(activity)
        cachedTabBarRef = WeakReference(found)
        return found
    }

    /**
     * This is a depth-first search where the first match wins, stopping past depth 40. A node
     * matches by container class name, or, with 3 to 8 children, by having children with entry
     * names index_home and index_me or index_mine; a five-child row with those ids matches
     * whatever its class.
     */
    private fun findTabBarInTree(root: ViewGroup, depth: Int): ViewGroup? {
        if (depth > HookAnchors.MAX_TREE_DEPTH) return null

        if (XhsBottomBarMatcher.isBottomBarContainer(root.javaClass.name)) return root

        val childCount = root.childCount
        if (childCount in 3..8) {
            var hasHome = false
            var hasMe = false
            for (i in 0 until childCount) {
                val entry = entryNameOf(root.getChildAt(i))
                if (entry == "index_home") hasHome = true
                if (entry == "index_me" || entry == "index_mine") hasMe = true
            }
            if (hasHome && hasMe) return root
        }

        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i) as? ViewGroup ?: continue
            findTabBarInTree(child, depth + 1)?.let { return it }
        }
        return null
    }

    /**
     * The view tag gives each bar instance one listener even though every resume calls this, and
     * that listener reads the current config at each layout.
     */
    private fun attachGuardListenerIfNeeded(tabBar: ViewGroup) {
        if (tabBar.getTag(HookAnchors.KEY_BOTTOM_BAR_GUARDED) == true) return
        runCatching {
            tabBar.setTag(HookAnchors.KEY_BOTTOM_BAR_GUARDED, true)
            tabBar.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                (v as? ViewGroup)?.let { applyToTabBar(it, HostBridgeClient.config) }
            }
        }
    }

    /**
     * HOME, ME and OTHER tabs are skipped. For other tabs, clickable and enabled are set to the
     * opposite of the hide flag, and only visibility changes set anyChanged.
     */
    private fun applyToTabBar(tabBar: ViewGroup, config: ModuleConfig) {
        var anyChanged = false
        for (i in 0 until tabBar.childCount) {
            val child = tabBar.getChildAt(i) ?: continue
            val entry = entryNameOf(child)
            val contentDesc = child.contentDescription?.toString()
            val text = child.extractTabTitle()

            val kind = XhsBottomBarMatcher.classifyTab(entry, contentDesc, text)
            if (kind == BottomTabKind.HOME || kind == BottomTabKind.ME || kind == BottomTabKind.OTHER) {
                continue
            }

            val shouldHide = XhsBottomBarMatcher.shouldHideTab(kind, config)
            val targetVisibility = if (shouldHide) View.GONE else View.VISIBLE
            if (child.visibility != targetVisibility) {
                child.visibility = targetVisibility
                anyChanged = true
            }
            if (child.isClickable == shouldHide) child.isClickable = !shouldHide
            if (child.isEnabled == shouldHide) child.isEnabled = !shouldHide
        }
        if (anyChanged) {
            // The relayout can fire the layout listener and call this method again; that pass
            // finds each visibility already at its target, so anyChanged stays false and no
            // further relayout follows.
            runCatching { tabBar.requestLayout() }
            if (config.diagnosticEnabled) {
                XLog.i(
                    "底栏状态已更新 hideMarket=${config.hideMarketTab} hidePost=${config.hidePostButton} " +
                        "hideMsg=${config.hideMessagesTab}"
                )
            }
        }
    }

    private fun entryNameOf(view: View): String? {
        if (view.id == View.NO_ID) return null
        return runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()
    }

    /**
     * A TextView not named numberBadge returns its trimmed text, or null if blank. A group prefers
     * a direct child TextView named tab_title, then the first non-null title found depth-first
     * among its children.
     */
    private fun View.extractTabTitle(): String? {
        if (this is TextView) {
            if (entryNameOf(this) != "numberBadge") {
                return text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            }
        }
        if (this is ViewGroup) {
            for (i in 0 until childCount) {
                val c = getChildAt(i) ?: continue
                if (c is TextView && entryNameOf(c) == "tab_title") {
                    return c.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                }
            }
            for (i in 0 until childCount) {
                getChildAt(i)?.extractTabTitle()?.let { return it }
            }
        }
        return null
    }
}
