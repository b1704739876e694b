/*
 * Four display states for a load; entries lists them in declaration order.
 */
package app.generation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LoadState {
   Hidden,
   Loading,
   Content,
   Error;

   private static final EnumEntries<LoadState> entries = EnumEntriesKt.enumEntries(values());
}
