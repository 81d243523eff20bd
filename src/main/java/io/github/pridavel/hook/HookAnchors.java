/*
 * Groups constants shared by the hooks: one fragment base class name and two lifecycle method
 * names exposed as lists, a tree depth limit of 40, six integer keys and an overlay tag string.
 * The object holds no mutable state.
 */
package io.github.pridavel.hook;

import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.collections.ArraysKt;

public final class HookAnchors {

    public static final HookAnchors INSTANCE = new HookAnchors();
    private static final List<String> FRAGMENT_BASE_CLASSES = CollectionsKt.listOf("androidx.fragment.app.Fragment");
    private static final List<String> FRAGMENT_LIFECYCLE_METHODS = ArraysKt.asList(new String[]{"onResume", "onViewCreated"});
    public static final int MAX_TREE_DEPTH = 40;
    /**
     * Six consecutive values, 1510014977 through 1510014982, one per key name; a new key should
     * take the next unused value so no two names share one.
     */
    public static final int KEY_OVERLAY_REF = 1510014977;
    public static final int KEY_OVERLAY_VERSION = 1510014978;
    public static final int KEY_KEEPER = 1510014979;
    public static final int KEY_FEED_KEY = 1510014980;
    public static final int KEY_IS_FOLLOW_FEED = 1510014981;
    public static final int KEY_BOTTOM_BAR_GUARDED = 1510014982;
    public static final String OVERLAY_TAG = "xhs_home_hider_overlay_v2";

    private HookAnchors() {
    }

    public final List<String> getFRAGMENT_BASE_CLASSES() {
        return FRAGMENT_BASE_CLASSES;
    }

    public final List<String> getFRAGMENT_LIFECYCLE_METHODS() {
        return FRAGMENT_LIFECYCLE_METHODS;
    }
}
