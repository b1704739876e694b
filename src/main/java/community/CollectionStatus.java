/*
 * An immutable wrapper around a single collected flag with value equality. Two instances are equal
 * exactly when their flags match, and the hash is Boolean.hashCode of the flag, so equal instances
 * hash alike.
 */
package community;

public final class CollectionStatus {
   private final boolean collected;

   public CollectionStatus(boolean collected) {
      this.collected = collected;
   }

   public final boolean isCollected() {
      return this.collected;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CollectionStatus)) {
         return false;
      } else {
         CollectionStatus that = (CollectionStatus)other;
         return this.collected == that.collected;
      }
   }

   @Override
   public int hashCode() {
      return Boolean.hashCode(this.collected);
   }

   @Override
   public String toString() {
      return "CollectionStatus(collected=" + this.collected + ")";
   }
}
