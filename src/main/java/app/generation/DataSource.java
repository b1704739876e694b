/*
 * Suggestion lookup by key: fetch suspends through a Kotlin continuation, and observe returns
 * directly.
 */
package app.generation;

import app.share.result.Result2;
import feed.CreateSuggestions;
import kotlin.coroutines.Continuation;

public interface DataSource {
   Object fetch(String key, Continuation<? super Result2<CreateSuggestions>> continuation);

   CreateSuggestions observe(String key);
}
