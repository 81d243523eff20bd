/*
 * No-argument function that BridgeProvider hands to lazy; kind 1 builds the provider's LocalStore
 * through BridgeProvider.buildStore.
 */
package io.github.pridavel;

import io.github.pridavel.ipc.BridgeProvider;

import kotlin.jvm.functions.Function0;

/**
 * Wraps a target object and a kind code as a Kotlin no-argument function. invoke on kind 1 casts
 * the target to BridgeProvider and returns BridgeProvider.buildStore's result; any other kind
 * throws IllegalStateException.
 */
public final class DelegatingSupplier implements Function0<Object> {
    public final Object target;
    public final int kind;

    public DelegatingSupplier(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        return switch (this.kind) {
            // A target that is not a BridgeProvider fails here with ClassCastException.
            case 1 -> BridgeProvider.buildStore((BridgeProvider) this.target);
            default -> throw new IllegalStateException("unknown supplier kind " + this.kind);
        };
    }
}
