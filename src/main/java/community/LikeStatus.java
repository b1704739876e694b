/*
 * Immutable like state holding a flag and a count that are compared and hashed together. The same
 * flag with a different count is therefore a different value.
 */
package community;

public final class LikeStatus {
   private final boolean liked;
   private final int likeCount;

   public LikeStatus(boolean liked, int likeCount) {
      this.liked = liked;
      this.likeCount = likeCount;
   }

   public final int getLikeCount() {
      return this.likeCount;
   }

   public final boolean isLiked() {
      return this.liked;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LikeStatus)) {
         return false;
      } else {
         LikeStatus that = (LikeStatus)other;
         if (this.liked != that.liked) {
            return false;
         } else {
            return this.likeCount == that.likeCount;
         }
      }
   }

   @Override
   public int hashCode() {
      // For (true, 5) this gives 1231*31 + 5 = 38166.
      return Boolean.hashCode(this.liked) * 31 + Integer.hashCode(this.likeCount);
   }

   @Override
   public String toString() {
      return "LikeStatus(liked=" + this.liked + ", likeCount=" + this.likeCount + ")";
   }
}
