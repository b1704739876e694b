/*
 * An immutable pair of published and visible flags with value equality. equals requires both flags
 * to match, and hashCode and toString use both.
 */
package community;

public final class PublishResult {
   private final boolean published;
   private final boolean visible;

   public PublishResult(boolean published, boolean visible) {
      this.published = published;
      this.visible = visible;
   }

   public final boolean isPublished() {
      return this.published;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PublishResult)) {
         return false;
      } else {
         PublishResult that = (PublishResult)other;
         if (this.published != that.published) {
            return false;
         } else {
            return this.visible == that.visible;
         }
      }
   }

   @Override
   public int hashCode() {
      // Swapped flags hash differently: (true, false) gives 1231*31+1237 = 39398, while (false,
      // true) gives 1237*31+1231 = 39578.
      return Boolean.hashCode(this.published) * 31 + Boolean.hashCode(this.visible);
   }

   @Override
   public String toString() {
      return "PublishResult(published=" + this.published + ", visible=" + this.visible + ")";
   }
}
