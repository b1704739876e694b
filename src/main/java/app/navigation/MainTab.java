/*
 * The three main tabs, Explore, Create and Profile, exposed through $ENTRIES as Kotlin
 * EnumEntries.
 */
package app.navigation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MainTab {
    Explore,
    Create,
    Profile;

    private static final EnumEntries<MainTab> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
