/*
 * A fixed list of report reasons, each tied to one ReportCategory set in its constructor and read
 * through getCategory. Nine policy-violation reasons come first, then nine quality issues, then
 * four more policy violations.
 */
package community;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * A report reason; its name is the code sent to the server, its category decides which body list
 * it goes to. Comment reasons count as policy violations.
 */
public enum ReportReason {
   SEXUAL_CONTENT(ReportCategory.PolicyViolation),
   VIOLENCE_OR_GORE(ReportCategory.PolicyViolation),
   DANGEROUS_ACTS(ReportCategory.PolicyViolation),
   HATE_OR_DISCRIMINATION(ReportCategory.PolicyViolation),
   HARASSMENT_OR_ABUSE(ReportCategory.PolicyViolation),
   SENSITIVE_POLITICAL(ReportCategory.PolicyViolation),
   MISLEADING_OR_FALSE(ReportCategory.PolicyViolation),
   PRIVACY_VIOLATION(ReportCategory.PolicyViolation),
   HARMFUL_CONTENT(ReportCategory.PolicyViolation),
   PROMPT_MISINTERPRETATION(ReportCategory.QualityIssue),
   DOES_NOT_MATCH_INPUT(ReportCategory.QualityIssue),
   OFF_KEY(ReportCategory.QualityIssue),
   NOISE_OR_CLIPPING(ReportCategory.QualityIssue),
   UNNATURAL_VOCALS(ReportCategory.QualityIssue),
   INCORRECT_OR_MISSING_LYRICS(ReportCategory.QualityIssue),
   CHAOTIC_RHYTHM(ReportCategory.QualityIssue),
   INCOHERENT_ACCOMPANIMENT(ReportCategory.QualityIssue),
   ABRUPT_STOP(ReportCategory.QualityIssue),
   /**
    * These four return to PolicyViolation after the quality block, so a reason's category cannot
    * be inferred from its position. Reordering constants changes their ordinals and the order of
    * values() and entries.
    */
   SPAM(ReportCategory.PolicyViolation),
   INAPPROPRIATE_OR_ADULT(ReportCategory.PolicyViolation),
   SELF_PROMOTION(ReportCategory.PolicyViolation),
   INTELLECTUAL_PROPERTY(ReportCategory.PolicyViolation);

   /**
    * Set once per constant by the constructor, and every listed constant passes one of the two
    * categories.
    */
   private final ReportCategory category;

   private static final EnumEntries<ReportReason> entries = EnumEntriesKt.enumEntries(values());

   ReportReason(ReportCategory category) {
      this.category = category;
   }

   public final ReportCategory getCategory() {
      return this.category;
   }
}
