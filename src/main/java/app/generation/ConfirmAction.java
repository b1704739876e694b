/*
 * Three confirmation choices; entries exposes them in declaration order as Kotlin EnumEntries.
 */
package app.generation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConfirmAction {
   Commit,
   Requote,
   Discard;

   private static final EnumEntries<ConfirmAction> entries = EnumEntriesKt.enumEntries(values());
}
