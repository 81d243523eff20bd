/*
 * Six constants naming why browsing is or is not currently allowed, with an ENTRIES collection
 * built once from values().
 */
package io.github.pridavel.core.model;

import d0.e_2;

import y1.a_2;

public enum BlockReason {
    READY_TO_BROWSE,
    TIMER_DISABLED,
    COOLDOWN,
    CURFEW,
    DAILY_MINUTES_EXCEEDED,
    DAILY_SESSIONS_EXCEEDED,
    ;

    private static final a_2 ENTRIES = e_2.k(values());

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
