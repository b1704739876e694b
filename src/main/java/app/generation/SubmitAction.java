/*
 * Three outcomes of a submit request, each a value type. Ignore and Submit are stateless
 * singletons that are equal by type. RequireAuthentication carries a token, and that token alone
 * decides its equality, hash and text.
 */
package app.generation;

public interface SubmitAction {
   public static final class Ignore implements SubmitAction {
      /**
       * This is the shared instance; the private constructor blocks others, although equals still
       * accepts any Ignore by type.
       */
      public static final SubmitAction.Ignore INSTANCE = new SubmitAction.Ignore();

      private Ignore() {
      }

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            return !(other instanceof SubmitAction.Ignore) ? false : true;
         } else {
            return true;
         }
      }

      @Override
      public int hashCode() {
         // A fixed hash, so every Ignore hashes alike, as equals requires.
         return 2004522700;
      }

      @Override
      public String toString() {
         return "Ignore";
      }
   }

   public static final class RequireAuthentication implements SubmitAction {
      /**
       * Two actions with the same token are equal, and Long.hashCode folds the 64-bit token into
       * an int.
       */
      private final long token;

      public RequireAuthentication(long token) {
         this.token = token;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof SubmitAction.RequireAuthentication)) {
            return false;
         } else {
            SubmitAction.RequireAuthentication that = (SubmitAction.RequireAuthentication)other;
            return this.token == that.token;
         }
      }

      @Override
      public int hashCode() {
         return Long.hashCode(this.token);
      }

      @Override
      public String toString() {
         return "RequireAuthentication(token=" + this.token + ")";
      }
   }

   public static final class Submit implements SubmitAction {
      /**
       * A shared instance built like Ignore: private constructor, equality by type and a fixed
       * hash.
       */
      public static final SubmitAction.Submit INSTANCE = new SubmitAction.Submit();

      private Submit() {
      }

      @Override
      public boolean equals(Object other) {
         if (this != other) {
            return !(other instanceof SubmitAction.Submit) ? false : true;
         } else {
            return true;
         }
      }

      @Override
      public int hashCode() {
         return -1991583470;
      }

      @Override
      public String toString() {
         return "Submit";
      }
   }
}
