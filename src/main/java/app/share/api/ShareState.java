/*
 * Two states of a share: still preparing, or already launched.
 */
package app.share.api;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ShareState {
    PREPARING,
    LAUNCHED;     //已经启动

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
