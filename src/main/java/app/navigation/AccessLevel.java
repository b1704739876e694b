/*
 * Two access levels, Guest and Authenticated; $ENTRIES caches them as Kotlin EnumEntries.
 */
package app.navigation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AccessLevel {
    Guest,
    Authenticated;

    private static final EnumEntries<AccessLevel> $ENTRIES = EnumEntriesKt.enumEntries(AccessLevel.values());
}
