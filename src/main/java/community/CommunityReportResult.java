/*
 * An immutable pair of flags describing a report's outcome, with value equality over both. Only
 * accepted has a getter; firstReport is read only by equals, hashCode and toString.
 */
package community;

public final class CommunityReportResult {
   private final boolean accepted;
   private final boolean firstReport;

   public CommunityReportResult(boolean accepted, boolean firstReport) {
      this.accepted = accepted;
      this.firstReport = firstReport;
   }

   public final boolean isAccepted() {
      return this.accepted;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CommunityReportResult)) {
         return false;
      } else {
         CommunityReportResult that = (CommunityReportResult)other;
         if (this.accepted != that.accepted) {
            return false;
         } else {
            return this.firstReport == that.firstReport;
         }
      }
   }

   @Override
   public int hashCode() {
      // Both flags are combined with the 31 multiplier, so swapped values hash differently: (true,
      // false) gives 1231*31+1237 = 39398, and (false, true) gives 1237*31+1231 = 39578.
      return Boolean.hashCode(this.accepted) * 31 + Boolean.hashCode(this.firstReport);
   }

   @Override
   public String toString() {
      return "CommunityReportResult(accepted=" + this.accepted + ", firstReport=" + this.firstReport + ")";
   }
}
