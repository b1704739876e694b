/*
 * Two account refresh states, AwaitingSession and RefreshingAccount; $ENTRIES wraps values() as
 * Kotlin EnumEntries.
 */
package app.navigation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AccountRefreshState {
    AwaitingSession,
    RefreshingAccount;

    private static final EnumEntries<AccountRefreshState> $ENTRIES = EnumEntriesKt.enumEntries(AccountRefreshState.values());
}
