/*
 * An immutable value of three flags compared field by field. equals, hashCode and toString each
 * use every flag, so equal flag sets always give equal hashes.
 */
package app.generation;

public final class InspirationFetchContext {
   private final boolean instrumental;
   private final boolean prompt;
   private final boolean lyrics;

   public InspirationFetchContext(boolean instrumental, boolean prompt, boolean lyrics) {
      this.instrumental = instrumental;
      this.prompt = prompt;
      this.lyrics = lyrics;
   }

   public final boolean hasLyrics() {
      return this.lyrics;
   }

   public final boolean hasPrompt() {
      return this.prompt;
   }

   public final boolean isInstrumental() {
      return this.instrumental;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof InspirationFetchContext)) {
         return false;
      } else {
         InspirationFetchContext that = (InspirationFetchContext)other;
         if (this.instrumental != that.instrumental) {
            return false;
         } else if (this.prompt != that.prompt) {
            return false;
         } else {
            return this.lyrics == that.lyrics;
         }
      }
   }

   @Override
   public int hashCode() {
      // This uses the usual 31-multiplier hash. Boolean.hashCode gives 1231 for true and 1237 for
      // false, so (true, false, true) gives (1231*31+1237)*31+1231 = 1222569.
      return (Boolean.hashCode(this.instrumental) * 31 + Boolean.hashCode(this.prompt)) * 31 + Boolean.hashCode(this.lyrics);
   }

   @Override
   public String toString() {
      // The labels use the getter names rather than the field names.
      return "InspirationFetchContext(isInstrumental="
         + this.instrumental
         + ", hasPrompt="
         + this.prompt
         + ", hasLyrics="
         + this.lyrics
         + ")";
   }
}
