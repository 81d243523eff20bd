/*
 * Supplier bound to one XhsFeedGuard; kind 0 yields createOverlayRenderer for it, and any other
 * kind runs evaluateGate on it.
 */
package io.github.pridavel.hook;

import kotlin.jvm.functions.Function0;

public final class GuardSupplier implements Function0<Object> {
    public final int kind;
    public final XhsFeedGuard guard;

    public GuardSupplier(XhsFeedGuard xhsFeedGuard, int kind) {
        this.kind = kind;
        this.guard = xhsFeedGuard;
    }

    @Override
    public final Object invoke() {
        return switch (this.kind) {
            case 0 -> XhsFeedGuard.createOverlayRenderer(this.guard);
            default -> XhsFeedGuard.evaluateGate(this.guard);
        };
    }
}
