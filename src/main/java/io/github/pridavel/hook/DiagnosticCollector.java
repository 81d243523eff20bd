/*
 * Logs a one-line diagnostic for a matched view while the diagnostic setting in the host config is
 * on, capped at 40 dumps for the life of the class. Each line carries a running number, the
 * calling method, fragment name, match result, outer pager index and the view's on-screen bounds.
 */
package io.github.pridavel.hook;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

import io.github.pridavel.XLog;
import io.github.pridavel.core.logic.XhsFeedMatcher;

public final class DiagnosticCollector {

    public static final DiagnosticCollector INSTANCE = new DiagnosticCollector();
    private static final int MAX_DUMPS = 40;

    private static volatile int dumpCount;

    private DiagnosticCollector() {
    }

    public final void maybeDump(
            View root,
            String fragName,
            String method,
            XhsFeedMatcher.MatchResult match,
            Integer indexInOuterVp) {
        Intrinsics.checkNotNullParameter(root, "root");
        Intrinsics.checkNotNullParameter(fragName, "fragName");
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(match, "match");
        // Once 40 dumps have been logged, every later call returns here without reading the view.
        if (!HostBridgeClient.INSTANCE.getConfig().getDiagnosticEnabled() || dumpCount >= MAX_DUMPS) {
            return;
        }
        dumpCount++;
        // If getLocationOnScreen throws, location stays {0,0} and the bounds fall back to
        // view-relative size, e.g. a 1080x200 view prints [0,0][1080,200].
        int[] location = new int[2];
        try {
            root.getLocationOnScreen(location);
        } catch (Throwable unused) {
        }
        int left = location[0];
        int top = location[1];
        int right = root.getWidth() + left;
        String bounds = "[" + left + "," + top + "][" + right + "," + (root.getHeight() + top) + "]";
        XLog.INSTANCE.i("DIAG #" + dumpCount + " " + method + " frag=" + fragName + " match=" + match + " outerVp=" + indexInOuterVp + " bounds=" + bounds);
    }
}
