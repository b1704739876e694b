/*
 * Two failure outcomes that compare by value: SessionExpired carries a token and equals any other
 * with the same token, while ShowFailure is a stateless singleton whose instances all compare
 * equal.
 */
package app.generation;

public interface AuthFailure {
   public static final class SessionExpired implements AuthFailure {
      /**
       * Equality, hash and toString all derive from this value alone.
       */
      private final long token;

      public SessionExpired(long token) {
         this.token = token;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof AuthFailure.SessionExpired)) {
            return false;
         } else {
            AuthFailure.SessionExpired that = (AuthFailure.SessionExpired)other;
            return this.token == that.token;
         }
      }

      @Override
      public int hashCode() {
         return Long.hashCode(this.token);
      }

      @Override
      public String toString() {
         return "SessionExpired(token=" + this.token + ")";
      }
   }

   public static final class ShowFailure implements AuthFailure {
      /**
       * This is the single shared instance; the private constructor prevents others.
       */
      public static final AuthFailure.ShowFailure INSTANCE = new AuthFailure.ShowFailure();

      private ShowFailure() {
      }

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            return !(other instanceof AuthFailure.ShowFailure) ? false : true;
         } else {
            return true;
         }
      }

      @Override
      public int hashCode() {
         // A fixed hash gives every ShowFailure the same hash, which matches equality by type.
         return 1883482194;
      }

      @Override
      public String toString() {
         return "ShowFailure";
      }
   }
}
