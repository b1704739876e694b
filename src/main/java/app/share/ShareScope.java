/*
 * Two share scopes, SESSION and TIMELINE, with $ENTRIES as the Kotlin entries list.
 */
package app.share;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ShareScope {
    SESSION,
    TIMELINE;

    private static final EnumEntries<ShareScope> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
