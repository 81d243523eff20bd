/*
 * Six constants naming why browsing is or is not currently allowed, with an ENTRIES collection
 * built once from values().
 */
package io.github.pridavel.core.model;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum BlockReason {
    READY_TO_BROWSE,
    TIMER_DISABLED,
    COOLDOWN,
    CURFEW,
    DAILY_MINUTES_EXCEEDED,
    DAILY_SESSIONS_EXCEEDED,
    ;

    private static final EnumEntries<BlockReason> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<BlockReason> getEntries() {
        return ENTRIES;
    }
}
