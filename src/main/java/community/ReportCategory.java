/*
 * Two report categories, with an EnumEntries list built once from values() when the class loads.
 */
package community;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ReportCategory {
   PolicyViolation,
   QualityIssue;

   private static final EnumEntries<ReportCategory> entries = EnumEntriesKt.enumEntries(values());
}
