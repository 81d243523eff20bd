/*
 * Hooks the host's fragment lifecycle methods, classifies each fragment's root view with
 * XhsFeedMatcher, and then either reveals the feed lists or hides them under an overlay, according
 * to a gate decision that DisciplineEngine computes from HostBridgeClient's config, timer snapshot
 * and usage. Classified feed roots are kept in a weak set, and each root gets a global-layout
 * listener that re-applies the gate on every layout pass. A browse session begins through an
 * overlay callback: it saves a snapshot, then posts a relock runnable, reminder toasts and a pill
 * ticker on the main handler. Expiry, a force-lock request or an early end all go through
 * settleAndRelock, which cancels those timers, settles the session and refreshes every tracked
 * root.
 */
package io.github.pridavel.hook

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.Toast
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import io.github.pridavel.XLog
import io.github.pridavel.core.i18n.AppStrings
import io.github.pridavel.core.logic.DisciplineEngine
import io.github.pridavel.core.logic.XhsFeedMatcher
import io.github.pridavel.core.model.FloatingPillMode
import io.github.pridavel.core.model.GateDecision
import io.github.pridavel.core.model.ModuleConfig
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * Fragment 生命周期入口 + 执行分发。识别/排除判定委托 [io.github.pridavel.core.logic.XhsFeedMatcher]；
 * 时序/门禁由 [DisciplineEngine] 算；桥接经 [io.github.pridavel.hook.HostBridgeClient]。
 */
class XhsFeedGuard(
    private val audioSilencer: XhsAudioSilencer,
    private val bottomBarGuard: XhsBottomBarGuard
) {
    /**
     * Set on every lifecycle callback whose fragment returns a non-null activity; read by the pill
     * ticker and by toastCurrent.
     */
    @Volatile private var currentActivityRef: WeakReference<Activity>? = null
    /**
     * The browse end time whose timers are currently posted, with 0 meaning none;
     * ensureBrowseTimersScheduled compares against it so layout passes do not re-post the same
     * timers.
     */
    @Volatile private var scheduledForBrowseUntil: Long = 0L
    /**
     * Backed by a WeakHashMap, so a root leaves the set once the host releases it; every access
     * locks on the set itself.
     */
    private val feedRoots: MutableSet<ViewGroup> =
        Collections.newSetFromMap(WeakHashMap())

    /**
     * Every timer runnable is posted here, so reminders, relock and pill updates run on the UI
     * thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Holds the reminder runnables of the current schedule so that cancelScheduledTimers can
     * remove each of them from the handler.
     */
    private val reminderCallbacks = ArrayList<Runnable>()

    /**
     * The renderer gets three callbacks: one that evaluates the gate, one that starts a session
     * with a minute count and context, and one that ends the session early.
     */
    private val overlayRenderer by lazy {
        XhsOverlayRenderer(
            { evaluateNow() },
            { minutes, ctx -> startBrowseSession(minutes, ctx) },
            { ctx -> endBrowseEarly(ctx) }
        )
    }

    /**
     * Posted with the remaining browse time as its delay, so it settles and relocks when the
     * session ends.
     */
    private val reblackRunnable = Runnable { settleAndRelock(forceFromModule = false) }

    // ───────────────────────────────────────── 入口 ─────────────────────────────────────────

    fun install(classLoader: ClassLoader) {
        // Base classes that the host class loader does not contain are skipped, and the remaining
        // ones are hooked.
        for (baseName in HookAnchors.INSTANCE.getFRAGMENT_BASE_CLASSES()) {
            val clazz = XposedHelpers.findClassIfExists(baseName, classLoader) ?: continue
            for (methodName in HookAnchors.INSTANCE.getFRAGMENT_LIFECYCLE_METHODS()) {
                try {
                    // hookAllMethods hooks every overload with this name, and the after-hook runs
                    // once the host method has returned.
                    XposedBridge.hookAllMethods(clazz, methodName, object : XC_MethodHook() {
                        override fun afterHookedMethod(param: MethodHookParam) {
                            // Errors are logged here and not rethrown, so a failure in the guard
                            // does not propagate into the host's lifecycle call.
                            try {
                                onFragmentLifecycle(param.thisObject, methodName)
                            } catch (throwable: Throwable) {
                                XLog.e("Fragment 回调异常（已忽略）", throwable)
                            }
                        }
                    })
                    XLog.i("已挂 Fragment Hook: $baseName#$methodName")
                } catch (throwable: Throwable) {
                    XLog.e("挂载 $baseName#$methodName 失败", throwable)
                }
            }
        }
    }

    private fun onFragmentLifecycle(fragment: Any?, lifecycleMethod: String) {
        if (fragment == null) return
        // getView is called reflectively; if the fragment has no view, or the view is not a
        // ViewGroup, nothing else happens.
        val view = runCatching { XposedHelpers.callMethod(fragment, "getView") as? View }.getOrNull()
        val root = view as? ViewGroup ?: return
        HostBridgeClient.attachContext(root.context)
        // Returns true when a newer config was loaded; that result drives both the bottom-bar sync
        // and the global refresh below.
        val configUpdated = HostBridgeClient.refreshConfigIfNeeded()
        // Settling an expired session before the force-lock check and before classification means
        // the later evaluateNow calls see the settled snapshot.
        settleIfExpiredUnsettled()
        // 模块主页发出的提前结束信号：立刻收尾 + 重新上锁
        applyForceLockIfRequested()
        val isResume = lifecycleMethod == "onResume"
        runCatching {
            val activity = XposedHelpers.callMethod(fragment, "getActivity") as? Activity
            if (activity != null) {
                currentActivityRef = WeakReference(activity)
                // The bottom bar is synced only on onResume or after a config change, so other
                // lifecycle callbacks leave it alone.
                if (isResume || configUpdated) bottomBarGuard.syncForActivity(activity)
            }
        }
        if (configUpdated) {
            refreshAllTrackedRoots()
            bottomBarGuard.syncTracked()
        }

        // —— 先只按类名判定，不碰 View；判为非 Feed 且容器未被拒绝时再看视图树里的瀑布流 ——
        val className = fragment::class.java.name
        // The first pass looks only at the class name and passes false, false and null for the
        // view-based inputs.
        var result = XhsFeedMatcher.classify(className, followExcluded = false, catchallEnabled = false, tabIndex = null)
        var outerCur: Int? = null
        // The view tree is walked only for a NonFeed result whose container is not denied. For
        // example, an unknown class holding a staggered grid is classified again with the
        // catchall flag and the outer pager's current item.
        if (result is XhsFeedMatcher.MatchResult.NonFeed && !XhsFeedMatcher.isContainerDenied(className)) {
            val staggered = mutableListOf<View>()
            collectStaggeredRecyclers(root, 0, staggered)
            if (staggered.isNotEmpty()) {
                // Only the first staggered list found is used to look up the pager index.
                outerCur = outerViewPagerCurrentItem(staggered.first())
                result = XhsFeedMatcher.classify(className, false, true, outerCur)
            }
        }
        DiagnosticCollector.INSTANCE.maybeDump(root, className, lifecycleMethod, result, outerCur)
        when (result) {
            is XhsFeedMatcher.MatchResult.Excluded -> {
                // On resume, an excluded page forces the player unmuted, so a mute applied by a
                // blocked feed does not carry over.
                if (isResume) audioSilencer.setMuted(false, force = true)
            }
            is XhsFeedMatcher.MatchResult.NonFeed -> {}
            is XhsFeedMatcher.MatchResult.Feed -> applyFeedRoot(root, result, isResume, className)
        }
    }

    /**
     * The two tags written here are read back later by the layout listener and by
     * refreshAllTrackedRoots; audio is applied only when the callback was onResume.
     */
    private fun applyFeedRoot(root: ViewGroup, decision: XhsFeedMatcher.MatchResult.Feed, isResume: Boolean, className: String) {
        try {
            root.setTag(HookAnchors.KEY_FEED_KEY, decision.feedKey)
            root.setTag(HookAnchors.KEY_IS_FOLLOW_FEED, decision.isFollowFeed)
        } catch (_: Throwable) {}
        attachKeeper(root)
        applyDecisionToRoot(root, decision.isFollowFeed, applyAudio = isResume, decisionLabel = decision.label, className = className)
    }

    // ───────────────────────────────────────── 门禁 ─────────────────────────────────────────

    private fun evaluateNow(): GateDecision {
        // Wall time feeds the minute-of-day schedule, and elapsed realtime gives the engine a
        // monotonic clock for the running timer.
        val now = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        val minuteNow = DisciplineEngine.currentMinuteOfDay(now)
        return DisciplineEngine.evaluateGate(
            HostBridgeClient.config, HostBridgeClient.timerSnapshot,
            HostBridgeClient.todayUsage, now, elapsed, minuteNow
        )
    }

    /**
     * A root is exempt when the master switch is off, or when it is a follow feed and follow feeds
     * are allowed; exempt roots are revealed. On Block, the lists are hidden and the overlay
     * drawn, while muting and intercept reporting wait for applyAudio.
     */
    private fun applyDecisionToRoot(root: ViewGroup, isFollowFeed: Boolean, applyAudio: Boolean, decisionLabel: String? = null, className: String? = null) {
        val config = HostBridgeClient.config
        if (!config.masterEnabled || (isFollowFeed && config.allowFollowTab)) {
            if (applyAudio) audioSilencer.setMuted(false)
            overlayRenderer.removeOverlay(root)
            setFeedRecyclersVisible(root, true)
            if (!config.masterEnabled) overlayRenderer.removeFloatingPill()
            return
        }
        when (val decision = evaluateNow()) {
            is GateDecision.Allow -> {
                if (applyAudio) audioSilencer.setMuted(false)
                overlayRenderer.removeOverlay(root)
                setFeedRecyclersVisible(root, true)
                // An Allow that comes from a running timer makes sure the session timers are
                // posted; any other Allow removes the pill.
                if (decision.isFromTimer) ensureBrowseTimersScheduled() else overlayRenderer.removeFloatingPill()
            }
            is GateDecision.Block -> {
                overlayRenderer.removeFloatingPill()
                if (applyAudio) audioSilencer.setMuted(config.mutePlayer)
                setFeedRecyclersVisible(root, false)
                overlayRenderer.ensureOverlay(root, config, decision)
                if (applyAudio) {
                    // Reporting only on resume keeps layout passes and config refreshes from
                    // counting as extra intercepts.
                    HostBridgeClient.reportInterceptIfDue()
                    if (config.diagnosticEnabled && decisionLabel != null) {
                        XLog.i("已屏蔽 feed=$decisionLabel reason=${decision.reason} frag=$className")
                    }
                }
            }
        }
    }

    // ───────────────────────────────────────── 守卫 ─────────────────────────────────────────

    /** 模块主页请求的强制上锁时间晚于本次放风开始时，立即结算并重新上锁。 */
    private fun applyForceLockIfRequested() {
        val snapshot = HostBridgeClient.timerSnapshot
        val forceLockAt = HostBridgeClient.config.forceLockRequestedAtMs
        // Example: a session started at 1000 ms with a force-lock request at 1500 ms is relocked,
        // while a request at 800 ms predates the session and is ignored.
        if (!snapshot.settled && snapshot.sessionStartedWallMs > 0L && forceLockAt > snapshot.sessionStartedWallMs) {
            settleAndRelock(forceFromModule = true)
            XLog.i("收到模块主页提前结束信号，已立即恢复遮罩")
        }
    }

    /**
     * The root is added to the tracked set on every call, but its layout listener is installed
     * only once, guarded by a tag.
     */
    private fun attachKeeper(root: ViewGroup) {
        runCatching { synchronized(feedRoots) { feedRoots.add(root) } }
        try {
            if (root.getTag(HookAnchors.KEY_KEEPER) != null) return
            val vto = root.viewTreeObserver ?: return
            // This runs on every global layout, so lists that the host rebuilds or reshows are
            // hidden again without waiting for a lifecycle callback. Unlike applyDecisionToRoot,
            // it always unmutes on Allow and never removes the pill.
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                runCatching {
                    val c = HostBridgeClient.config
                    val isFollow = root.getTag(HookAnchors.KEY_IS_FOLLOW_FEED) as? Boolean ?: false
                    if (c.masterEnabled && (!isFollow || !c.allowFollowTab)) {
                        when (val d = evaluateNow()) {
                            is GateDecision.Allow -> {
                                audioSilencer.setMuted(false)
                                overlayRenderer.removeOverlay(root)
                                setFeedRecyclersVisible(root, true)
                                if (d.isFromTimer) ensureBrowseTimersScheduled()
                            }
                            is GateDecision.Block -> {
                                setFeedRecyclersVisible(root, false)
                                overlayRenderer.ensureOverlay(root, c, d)
                                // 仅在持有窗口焦点时静音
                                if (root.hasWindowFocus()) audioSilencer.setMuted(c.mutePlayer)
                            }
                        }
                    } else {
                        overlayRenderer.removeOverlay(root)
                        setFeedRecyclersVisible(root, true)
                    }
                }
            }
            vto.addOnGlobalLayoutListener(listener)
            // The tag is set after the listener is added, so a later attachKeeper call on the same
            // root returns early.
            root.setTag(HookAnchors.KEY_KEEPER, listener)
        } catch (throwable: Throwable) {
            XLog.e("挂载 O(1) keeper 失败", throwable)
        }
    }

    // ───────────────────────────────────────── 全局刷新 ─────────────────────────────────────────

    private fun snapshotRoots(): List<ViewGroup> =
        runCatching { synchronized(feedRoots) { feedRoots.toList() } }.getOrDefault(emptyList())

    /**
     * The gate is evaluated once and that single decision is applied to every tracked root.
     */
    private fun refreshAllTrackedRoots(forceFromModule: Boolean = false) {
        val config = HostBridgeClient.config
        // Permanent block mode drops any running session timers and the pill before the roots are
        // refreshed.
        if (config.permanentBlockMode) {
            cancelScheduledTimers()
            overlayRenderer.removeFloatingPill()
        }
        val decision = evaluateNow()
        for (root in snapshotRoots()) {
            try {
                val isFollow = root.getTag(HookAnchors.KEY_IS_FOLLOW_FEED) as? Boolean ?: false
                val exempt = !config.masterEnabled || (isFollow && config.allowFollowTab)
                if (exempt || decision is GateDecision.Allow) {
                    overlayRenderer.removeOverlay(root)
                    setFeedRecyclersVisible(root, true)
                } else if (decision is GateDecision.Block) {
                    setFeedRecyclersVisible(root, false)
                    overlayRenderer.ensureOverlay(root, config, decision)
                    // Muting requires window focus unless the call is forced, and the force flag
                    // is passed through to the silencer.
                    if ((forceFromModule || root.hasWindowFocus()) && config.mutePlayer) {
                        audioSilencer.setMuted(true, force = forceFromModule)
                    }
                }
            } catch (_: Throwable) {
            }
        }
        // Unmuting happens once after the loop and only when the master switch is off or the gate
        // allows; an exempt follow root alone does not unmute.
        if (!config.masterEnabled || decision is GateDecision.Allow) {
            audioSilencer.setMuted(false)
        }
    }

    /**
     * The ticker re-posts itself after each run and stops by returning once time is up, because
     * settleAndRelock cancels it.
     */
    private val pillTickerRunnable = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            val elapsed = SystemClock.elapsedRealtime()
            val remaining = DisciplineEngine.browseRemainingMs(HostBridgeClient.timerSnapshot, now, elapsed)
            if (remaining <= 0L) {
                settleAndRelock(forceFromModule = false)
                return
            }
            val config = HostBridgeClient.config
            val shouldRender = when (config.floatingPillMode) {
                FloatingPillMode.ALWAYS -> true
                // Example: in LAST_MINUTE mode with 90 s left, no pill is drawn and the next tick
                // comes in 5 s; with 50 s left, the pill is drawn and ticks come every 1 s.
                FloatingPillMode.LAST_MINUTE -> remaining <= 60_000L
                FloatingPillMode.OFF -> false
            }
            val inLast30s = remaining <= 30_000L
            if (shouldRender) {
                overlayRenderer.showOrUpdateFloatingPill(currentActivityRef?.get(), remaining, inLast30s)
            } else {
                overlayRenderer.removeFloatingPill()
            }
            // 悬浮条不显示且距回黑 > 65s 时每 5s 调度一次；
            // 其余情况每 1s 调度一次
            val delay = if (!shouldRender && remaining > 65_000L) 5_000L else 1_000L
            // Example: with the pill hidden and 66 s left the delay is 5 s, while at 65 s it drops
            // to 1 s, so LAST_MINUTE still starts its pill on time.
            mainHandler.postDelayed(this, delay)
        }
    }

    private fun ensureBrowseTimersScheduled() {
        val snapshot = HostBridgeClient.timerSnapshot
        val browseUntilMs = snapshot.browseUntilWallMs
        // Returns early when no session end is set, or when timers for this exact end time are
        // already posted.
        if (browseUntilMs <= 0L || scheduledForBrowseUntil == browseUntilMs) return
        scheduledForBrowseUntil = browseUntilMs
        val now = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        val remaining = DisciplineEngine.browseRemainingMs(snapshot, now, elapsed)
        // A session that has already expired is settled at once instead of being scheduled.
        if (remaining <= 0L) {
            settleAndRelock(forceFromModule = false)
            return
        }
        cancelScheduledTimers()
        // Set again because cancelScheduledTimers has just reset it to 0.
        scheduledForBrowseUntil = browseUntilMs
        try {
            mainHandler.postDelayed(reblackRunnable, remaining)
            if (HostBridgeClient.config.remindEnabled) {
                for (minute in ModuleConfig.REMINDER_MINUTES) {
                    // Example: with 20 minutes left, a reminder minute of 5 fires after 15
                    // minutes; reminders due within 10 s or already past are skipped.
                    val deltaToFire = remaining - minute * 60_000L
                    if (deltaToFire <= 10_000L) continue
                    // The minute is copied into its own value so each reminder runnable holds its
                    // own label.
                    val label = minute
                    val cb = Runnable {
                        val lang = HostBridgeClient.config.language
                        val text = AppStrings.of(lang).toastBrowseRemainingMin(label)
                        toastCurrent(text)
                    }
                    reminderCallbacks.add(cb)
                    mainHandler.postDelayed(cb, deltaToFire)
                }
            }
            // The first tick is posted immediately, so the pill appears without waiting a full
            // interval.
            mainHandler.post(pillTickerRunnable)
        } catch (throwable: Throwable) {
        }
    }

    private fun cancelScheduledTimers() {
        // Resetting to 0 lets the next ensureBrowseTimersScheduled call post timers even for the
        // same end time.
        scheduledForBrowseUntil = 0L
        runCatching {
            mainHandler.removeCallbacks(reblackRunnable)
            mainHandler.removeCallbacks(pillTickerRunnable)
            for (cb in reminderCallbacks) mainHandler.removeCallbacks(cb)
            reminderCallbacks.clear()
        }
    }

    /**
     * Settles only an unsettled session that has an end time; the refresh that follows always runs
     * with the force flag, so muting there ignores window focus whatever was passed in.
     */
    private fun settleAndRelock(forceFromModule: Boolean) {
        cancelScheduledTimers()
        overlayRenderer.removeFloatingPill()
        val snapshot = HostBridgeClient.timerSnapshot
        if (!snapshot.settled && snapshot.browseUntilWallMs > 0L) {
            val now = System.currentTimeMillis()
            val elapsed = SystemClock.elapsedRealtime()
            val result = DisciplineEngine.settleSession(HostBridgeClient.config, snapshot, now, elapsed, forceFromModule)
            HostBridgeClient.saveTimerOnSessionSettle(
                result.updatedSnapshot, snapshot.sessionStartedWallMs, snapshot.plannedMinutes,
                result.actualMinutes, forceFromModule
            )
        }
        refreshAllTrackedRoots(forceFromModule = true)
    }

    /**
     * Settles an expired session and stores the result, but leaves timers and views alone;
     * lifecycle callbacks call it before any evaluation.
     */
    private fun settleIfExpiredUnsettled() {
        val snapshot = HostBridgeClient.timerSnapshot
        if (snapshot.settled || snapshot.browseUntilWallMs <= 0L) return
        val now = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        if (DisciplineEngine.browseRemainingMs(snapshot, now, elapsed) > 0L) return
        val result = DisciplineEngine.settleSession(HostBridgeClient.config, snapshot, now, elapsed, false)
        HostBridgeClient.saveTimerOnSessionSettle(
            result.updatedSnapshot, snapshot.sessionStartedWallMs, snapshot.plannedMinutes,
            result.actualMinutes, endedEarly = false
        )
    }

    /**
     * 沿视图树收集 `LayoutManager` 为 StaggeredGrid 的 RecyclerView（深度上限 40，跳过遮罩视图）。
     */
    private fun collectStaggeredRecyclers(view: View, depth: Int, out: MutableList<View>) {
        // Recursion stops below depth 40, and the overlay view is skipped so that only host views
        // are searched.
        if (depth > HookAnchors.MAX_TREE_DEPTH) return
        if (view.tag == HookAnchors.OVERLAY_TAG) return
        try {
            // Any class whose name contains RecyclerView qualifies; its layout manager is read
            // reflectively, and once a match is found its children are not searched.
            if (view.javaClass.name.contains(XhsFeedMatcher.RECYCLERVIEW_KEYWORD)) {
                val lm = XposedHelpers.callMethod(view, "getLayoutManager")
                if (lm != null && lm.javaClass.name.contains(XhsFeedMatcher.STAGGERED_LM_KEYWORD)) {
                    out.add(view)
                    return
                }
            }
        } catch (_: Throwable) {}
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = try {
                    view.getChildAt(i)
                } catch (_: Throwable) {
                    null
                } ?: continue
                collectStaggeredRecyclers(child, depth + 1, out)
            }
        }
    }

    /** 沿父链向上，返回最外层 `ViewPager` 的 currentItem；找不到则为 null。 */
    private fun outerViewPagerCurrentItem(view: View): Int? {
        var node: ViewParent? = view.parent
        var found: Int? = null
        var depth = 0
        while (node != null && depth < HookAnchors.MAX_TREE_DEPTH) {
            depth += 1
            // The loop keeps walking up to 40 ancestors and overwrites found at each ViewPager, so
            // the outermost one wins; a failed read keeps the earlier value.
            if (node.javaClass.name.contains(XhsFeedMatcher.VIEWPAGER_KEYWORD)) {
                found = runCatching {
                    XposedHelpers.callMethod(node, "getCurrentItem") as? Int
                }.getOrNull() ?: found
            }
            node = (node as? View)?.parent
        }
        return found
    }

    /**
     * 深度受限地遍历视图树，对每个 RecyclerView 调用 [block]；跳过遮罩视图。
     */
    private fun forEachRecycler(root: View, depth: Int, block: (View) -> Unit) {
        if (depth > HookAnchors.MAX_TREE_DEPTH) return
        if (root.tag == HookAnchors.OVERLAY_TAG) return
        // Every RecyclerView matches, staggered or not, and the descendants of a matched list are
        // not visited.
        if (root.javaClass.name.contains(XhsFeedMatcher.RECYCLERVIEW_KEYWORD)) {
            block(root)
            return
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val child = try {
                    root.getChildAt(i)
                } catch (_: Throwable) {
                    null
                } ?: continue
                forEachRecycler(child, depth + 1, block)
            }
        }
    }

    /** 设置 Feed 流可见性：LinearLayout 下用 GONE，其余用 INVISIBLE 保占位。 */
    private fun setFeedRecyclersVisible(root: ViewGroup, show: Boolean) {
        // Example: a LinearLayout root hides its lists with GONE so the space collapses, while a
        // FrameLayout root uses INVISIBLE.
        val hiddenState = if (root is LinearLayout) View.GONE else View.INVISIBLE
        val target = if (show) View.VISIBLE else hiddenState
        forEachRecycler(root, 0) { view -> if (view.visibility != target) view.visibility = target }
    }

    private fun startBrowseSession(rawMinutes: Int, sourceContext: Context?) {
        val now = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        val config = HostBridgeClient.config
        // The engine may adjust the requested minutes, and the returned actualMinutes is the value
        // shown to the user.
        val (snapshot, actualMinutes) = DisciplineEngine.startSession(
            config, rawMinutes, HostBridgeClient.todayUsage, now, elapsed
        )
        HostBridgeClient.saveTimerOnSessionStart(snapshot)
        // The player is unmuted with force and every tracked root is revealed immediately, without
        // waiting for a layout pass.
        audioSilencer.setMuted(false, force = true)
        for (root in snapshotRoots()) {
            overlayRenderer.removeOverlay(root)
            setFeedRecyclersVisible(root, true)
        }
        // Cleared so that ensureBrowseTimersScheduled posts new timers even if the end time
        // matches a previous schedule.
        scheduledForBrowseUntil = 0L
        ensureBrowseTimersScheduled()
        val lang = config.language
        val strings = AppStrings.of(lang)
        val cooldownLabel = strings.formatDuration(config.cooldownMinutes)
        // The message names the cooldown only when cooldownMinutes is above 0.
        val msg = if (config.cooldownMinutes > 0) strings.toastBrowseStartWithCooldown(actualMinutes, cooldownLabel)
        else strings.toastBrowseStartNoCooldown(actualMinutes)
        toast(sourceContext, msg)
        XLog.i("放风开始: $actualMinutes 分钟，冷静期 ${config.cooldownMinutes} 分钟")
    }

    /** 放风中提前结束：结算并重新上锁。 */
    private fun endBrowseEarly(sourceContext: Context?) {
        // Forced settlement makes the refresh mute and relock even without window focus.
        settleAndRelock(forceFromModule = true)
        toast(sourceContext, AppStrings.of(HostBridgeClient.config.language).toastBrowseEndedEarly)
        XLog.i("用户提前结束放风")
    }

    // ───────────────────────────────────────── utils ─────────────────────────────────────────

    private fun toast(context: Context?, text: String) {
        try {
            // Any error from creating or showing the toast, for example one caused by a null
            // context, is swallowed.
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {
        }
    }

    private fun toastCurrent(text: String) {
        val activity = currentActivityRef?.get()
        // Uses the last activity if it is still alive, otherwise the app context; with neither, no
        // toast is shown.
        val context = activity ?: HostBridgeClient.appContext ?: return
        toast(context, text)
    }

    companion object {
        @JvmStatic fun createOverlayRenderer(guard: XhsFeedGuard): XhsOverlayRenderer = guard.overlayRenderer

        @JvmStatic fun evaluateGate(guard: XhsFeedGuard): GateDecision = guard.evaluateNow()

        @JvmStatic fun peekMainHandler(): Handler = Handler(Looper.getMainLooper())

        @JvmStatic fun toastBrowseRemainingMinutes(guard: XhsFeedGuard, minutes: Int) =
            guard.toastCurrent(AppStrings.of(HostBridgeClient.config.language).toastBrowseRemainingMin(minutes))
    }
}
