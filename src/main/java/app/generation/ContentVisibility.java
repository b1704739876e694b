/*
 * Two visibility values; entries lists them in declaration order for Kotlin callers.
 */
package app.generation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ContentVisibility {
   PublicContent,
   OwnedPrivate;

   private static final EnumEntries<ContentVisibility> entries = EnumEntriesKt.enumEntries(values());
}
