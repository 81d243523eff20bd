/*
 * Classifies a fragment by lowercase substring matches on its class name, returning NonFeed,
 * Excluded, or a keyed Feed. classify applies the lists in a fixed order: container deny keywords,
 * then exclusion keywords, then the first matching leaf rule, then an optional catchall for pager
 * index 0. The first check that hits decides the result, so a name matching several lists gets the
 * result of the earliest one. The keyword lists and rules are read-only values shared by classify
 * and isContainerDenied.
 */
package io.github.pridavel.core.logic

/**
 * 用 fragment 类名判断一个 fragment 是否是可拦截的信息流叶子。
 *
 * 判断顺序：
 *   1. 类名命中容器拒绝关键字（dialog、popup、bottomsheet 等），判定为非信息流。
 *   2. 类名命中"明显不是信息流"的关键字，判定为排除。
 *   3. 类名命中"叶子信息流关键字"，判定为可拦截。
 *   4. **Catchall 兜底**：开关开启时，BottomTab pager 索引 0 兜底拦截。
 */
object XhsFeedMatcher {

    /**
     * Excluded comes from the exclusion keywords or a suppressed follow feed; NonFeed comes from a
     * container hit or from no match at all.
     */
    sealed interface MatchResult {
        data object Excluded : MatchResult
        data object NonFeed : MatchResult
        data class Feed(
            val feedKey: String,
            val label: String,
            val isFollowFeed: Boolean = false,
        ) : MatchResult
    }

    const val STAGGERED_LM_KEYWORD = "StaggeredGrid"

    const val VIEWPAGER_KEYWORD = "ViewPager"

    const val RECYCLERVIEW_KEYWORD = "RecyclerView"

    val CONTAINER_DENY_KEYWORDS = listOf(
        "indexhomefragment",
        "smoothexplorefragment",
        "homepage.container",
        "maincontainer",
        "homecontainer",
        "rootfragment",
        "dialog",
        "popup",
        "bottomsheet",
        "halfscreen",
        "sidebar",
    )

    /**
     * fragment 类名里"明显不是信息流"的关键字——出现即直接排除。
     */
    val EXCLUDE_FRAGMENT_KEYWORDS = listOf(
        "search",
        "detail",
        "notedetail",
        "videodetail",
        "profile",
        "user",
        "mine",
        "message",
        "chat",
        "im.",
        "notice",
        "notification",
        "comment",
        "publish",
        "post",
        "shoot",
        "record",
        "album",
        "collect",
        "favorite",
        "setting",
        "login",
        "webview",
        "browser",
        "h5",
        "order",
        "cart",
    )

    /**
     * keyword is compared with a lowercased class name, so it can only match when written in
     * lowercase.
     */
    data class FeedRule(
        val keyword: String,
        val feedKey: String,
        val label: String,
        val isFollowFeed: Boolean = false,
    )

    /** 按类名关键字区分各信息流，取第一条命中的规则。 */
    val LEAF_FEED_RULES = listOf(
        FeedRule("explorerecommend", "feed_explore", "发现推荐"),
        FeedRule("feedcategory", "feed_category", "分类频道"),
        FeedRule("homepage.followfeed", "feed_follow", "关注流", isFollowFeed = true),
        FeedRule("followfragment", "feed_follow", "关注流", isFollowFeed = true),
        FeedRule("livesquare", "feed_live", "直播广场"),
        FeedRule("livefeed", "feed_live", "直播广场"),
        FeedRule("redtv", "feed_redtv", "视频流"),
        FeedRule("homepage.nearby", "feed_nearby", "附近流"),
        FeedRule("nearbyfeed", "feed_nearby", "附近流"),
        FeedRule("explorefeed", "feed_explore", "发现流"),
    )

    const val HOME_BOTTOM_TAB_INDEX = 0
    const val CATCHALL_KEY = "feed_catchall"

    /**
     * 综合 fragment 类名判定。
     *
     * @param fragmentClassName fragment 全限定类名（内部会转成小写）
     * @param followExcluded true 表示关注流被排除，命中关注流时返回 Excluded 而非 Feed
     * @param catchallEnabled 是否兜底首页索引 0
     * @param tabIndex 当前 pager 索引（仅 catchall 兜底时使用）
     */
    fun classify(
        fragmentClassName: String,
        followExcluded: Boolean = false,
        catchallEnabled: Boolean = false,
        tabIndex: Int? = null,
    ): MatchResult {
        // Example: ExploreFeedFragment becomes explorefeedfragment, which passes both deny lists
        // and hits the explorefeed rule.
        val lowerClass = fragmentClassName.lowercase()

        if (isContainerDenied(lowerClass)) return MatchResult.NonFeed

        // Runs before the leaf rules, so a name containing both detail and explorefeed is
        // Excluded, not Feed.
        for (keyword in EXCLUDE_FRAGMENT_KEYWORDS) {
            if (lowerClass.contains(keyword)) return MatchResult.Excluded
        }

        val matchedRule = LEAF_FEED_RULES.firstOrNull { rule ->
            lowerClass.contains(rule.keyword)
        }

        if (matchedRule != null) {
            // Only follow rules consult followExcluded, and they then yield Excluded instead of
            // Feed.
            if (matchedRule.isFollowFeed && followExcluded) return MatchResult.Excluded
            return MatchResult.Feed(matchedRule.feedKey, matchedRule.label, matchedRule.isFollowFeed)
        }

        // Reached only when no rule matched; a null tabIndex never equals 0, so the catchall needs
        // an explicit index.
        if (catchallEnabled && tabIndex == HOME_BOTTOM_TAB_INDEX) {
            return MatchResult.Feed(CATCHALL_KEY, "首页瀑布流")
        }

        return MatchResult.NonFeed
    }

    /**
     * 判断类名是否命中容器拒绝列表。
     */
    fun isContainerDenied(className: String): Boolean {
        // Lowercases again so raw names work, even though classify already passes a lowercased
        // name.
        val lc = className.lowercase()
        return CONTAINER_DENY_KEYWORDS.any { lc.contains(it) }
    }
}
