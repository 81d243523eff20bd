/*
 * Recognises the host's bottom tab bar by container class name and sorts its tabs by resource
 * entry name, content description or title (lowercase substring matches, Chinese and English), so
 * XhsBottomBarGuard can hide the market, post and messages tabs that the config asks to hide.
 */
package io.github.pridavel.core.logic

import io.github.pridavel.core.model.ModuleConfig

enum class BottomTabKind { HOME, MARKET, POST, MESSAGES, ME, OTHER }

object XhsBottomBarMatcher {
    private val CONTAINER_KEYWORDS = listOf("bottomnavigation", "bottomtabbar", "indextabbar", "maintabbar")

    private val TAB_KEYWORDS = listOf(
        BottomTabKind.HOME to listOf("index_home", "首页", "home"),
        BottomTabKind.MARKET to listOf("index_store", "index_shop", "index_mall", "market", "商城", "市集", "shop"),
        BottomTabKind.POST to listOf("index_post", "index_publish", "publish", "发布", "post"),
        BottomTabKind.MESSAGES to listOf("index_msg", "index_message", "message", "消息", "inbox"),
        BottomTabKind.ME to listOf("index_me", "index_mine", "我", "profile", "mine", "me"),
    )

    fun isBottomBarContainer(className: String): Boolean {
        val lc = className.lowercase()
        return CONTAINER_KEYWORDS.any { lc.contains(it) }
    }

    /** The entry name decides first, then the content description, then the title. */
    fun classifyTab(entryName: String?, contentDescription: String?, title: String?): BottomTabKind {
        for (source in listOf(entryName, contentDescription, title)) {
            val lc = source?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: continue
            for ((kind, keywords) in TAB_KEYWORDS) {
                // Short keywords ("我", "me") only match a whole label, so "message" is not "me".
                if (keywords.any { if (it.length <= 2) lc == it else lc.contains(it) }) return kind
            }
        }
        return BottomTabKind.OTHER
    }

    fun shouldHideTab(kind: BottomTabKind, config: ModuleConfig): Boolean = when (kind) {
        BottomTabKind.MARKET -> config.hideMarketTab
        BottomTabKind.POST -> config.hidePostButton
        BottomTabKind.MESSAGES -> config.hideMessagesTab
        else -> false
    }
}
