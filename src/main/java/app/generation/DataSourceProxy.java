/*
 * A stateless singleton that forwards both calls to the suggestion repository, looking it up from
 * AppServices on every call instead of holding it.
 */
package app.generation;

import app.AppServices;
import app.share.result.Result2;
import feed.CreateSuggestions;
import kotlin.coroutines.Continuation;

public final class DataSourceProxy implements DataSource {
   public static final DataSourceProxy INSTANCE = new DataSourceProxy();

   private DataSourceProxy() {
   }

   @Override
   public Object fetch(String key, Continuation<? super Result2<CreateSuggestions>> continuation) {
      // Returns the repository's result, or Kotlin's suspension marker, unchanged.
      return AppServices.INSTANCE.getSuggestionRepository().fetchSuggestions(key, continuation);
   }

   @Override
   public CreateSuggestions observe(String key) {
      return AppServices.INSTANCE.getSuggestionRepository().getSuggestions(key);
   }
}
