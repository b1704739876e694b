/*
 * Final outcome of a share: completed, cancelled, failed or unknown.
 */
package app.share.api;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ShareStatus {
    COMPLETED,
    CANCELLED,
    FAILED,          //分享失败
    UNKNOWN;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
