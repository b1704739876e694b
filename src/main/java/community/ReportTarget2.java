/*
 * Two kinds of report target; entries lists them in declaration order.
 */
package community;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ReportTarget2 {
   Song,
   Comment;

   private static final EnumEntries<ReportTarget2> entries = EnumEntriesKt.enumEntries(values());
}
