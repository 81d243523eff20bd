/*
 * Three display modes, each paired with a string id that is the form written into bundles;
 * Companion.fromId turns an id back into its constant. BridgeContract writes getId() under
 * KEY_FLOATING_PILL_MODE and reads it back through fromId, so changing an id string breaks reading
 * of settings written with the old one.
 */
package io.github.pridavel.core.model;

import kotlin.jvm.internal.Intrinsics;

import kotlin.enums.EnumEntriesKt;

import java.util.Iterator;

import kotlin.enums.EnumEntries;

public enum FloatingPillMode {
    LAST_MINUTE("last_minute"),
    ALWAYS("always"),
    OFF("off"),
    ;

    private static final EnumEntries<FloatingPillMode> ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Stable external form of the constant; the constant's Java name is never written out, only
     * this id.
     */
    private final String id;
    public static final Companion Companion = new Companion();

    FloatingPillMode(String str) {
        this.id = str;
    }

    public static EnumEntries<FloatingPillMode> getEntries() {
        return ENTRIES;
    }

    public final String getId() {
        return this.id;
    }

    public static final class Companion {
        private Companion() {
        }

        // Falls back to LAST_MINUTE for unknown or missing ids.
        public final FloatingPillMode fromId(String str) {
            // Linear scan over ENTRIES in declaration order; the first constant for which
            // Intrinsics.areEqual(id, str) holds wins, and reaching the end sets next to null.
            FloatingPillMode next;
            Iterator<FloatingPillMode> it = FloatingPillMode.getEntries().iterator();
            while (true) {
                if (it.hasNext()) {
                    next = it.next();
                    if (Intrinsics.areEqual(next.getId(), str)) {
                        break;
                    }
                } else {
                    next = null;
                    break;
                }
            }
            return next == null ? FloatingPillMode.LAST_MINUTE : next;
        }
    }
}
