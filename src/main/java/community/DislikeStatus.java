/*
 * An immutable wrapper around a single disliked flag with value equality. Instances are equal
 * exactly when their flags match, and the hash is Boolean.hashCode of the flag.
 */
package community;

public final class DislikeStatus {
   private final boolean disliked;

   public DislikeStatus(boolean disliked) {
      this.disliked = disliked;
   }

   public final boolean isDisliked() {
      return this.disliked;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DislikeStatus)) {
         return false;
      } else {
         DislikeStatus that = (DislikeStatus)other;
         return this.disliked == that.disliked;
      }
   }

   @Override
   public int hashCode() {
      return Boolean.hashCode(this.disliked);
   }

   @Override
   public String toString() {
      return "DislikeStatus(disliked=" + this.disliked + ")";
   }
}
