/*
 * Runnable carrying a kind, a target and a minute count; kind 0 casts the target to XhsFeedGuard
 * and calls toastBrowseRemainingMinutes, any other kind passes minutes to the target as an
 * IntConsumer.
 */
package io.github.pridavel.hook;

import java.util.function.IntConsumer;

public final class SwitchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int minutes;

    public SwitchRunnable(int minutes, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.minutes = minutes;
    }

    @Override
    public final void run() {
        // The target's type must match the kind, or the cast throws ClassCastException when run()
        // executes.
        switch (this.kind) {
            case 0:
                XhsFeedGuard.toastBrowseRemainingMinutes((XhsFeedGuard) this.target, this.minutes);
                return;
            default:
                ((IntConsumer) this.target).accept(this.minutes);
                return;
        }
    }
}
