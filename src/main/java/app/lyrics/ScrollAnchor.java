/*
 * Two-value enum choosing Center or Start; entries is built once from values() when the class
 * loads.
 */
package app.lyrics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ScrollAnchor {
    Center,
    Start;

    static private final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
