/*
 * Supplier whose a() dispatches on kind to one of eight no-argument factories: the guard's main
 * handler, the initial main screen state, or one of six icons.
 */
package io.github.pridavel.hook;

import kotlin.jvm.functions.Function0;

import io.github.pridavel.ui.MainScreenKt;
import io.github.pridavel.ui.components.AppIcons;

public final class SwitchSupplier implements Function0<Object> {
    public final int kind;

    public SwitchSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Any kind outside 0 to 6 falls to the default and yields the settings icon rather than
        // failing.
        return switch (this.kind) {
            case 0 -> XhsFeedGuard.peekMainHandler();
            case 1 -> MainScreenKt.createInitialState();
            case 2 -> AppIcons.buildInfoIcon();
            case 3 -> AppIcons.buildChartIcon();
            case 4 -> AppIcons.buildTimerIcon();
            case 5 -> AppIcons.buildHomeIcon();
            case 6 -> AppIcons.buildMoonIcon();
            default -> AppIcons.buildSettingsIcon();
        };
    }
}
