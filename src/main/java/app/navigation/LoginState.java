/*
 * Three login states, Unknown, LoggedOut and LoggedIn, with $ENTRIES caching the Kotlin entries
 * list.
 */
package app.navigation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LoginState {
    Unknown,
    LoggedOut,
    LoggedIn;

    private static final EnumEntries<LoginState> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
