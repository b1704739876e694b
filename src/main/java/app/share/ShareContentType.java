/*
 * The two share content kinds; ShareBundleBuilder maps LINK to req_type 1 and MUSIC to 2.
 */
package app.share;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ShareContentType {
    LINK,
    MUSIC;

    private static final EnumEntries<ShareContentType> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
