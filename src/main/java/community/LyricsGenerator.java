/*
 * Two lyric calls with identical parameters, each suspending through a Kotlin continuation and
 * returning its result as Object.
 */
package community;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface LyricsGenerator {
   Object generateLyrics(String prompt, List tags, String style, Continuation continuation);

   Object regenerateLyrics(String prompt, List tags, String style, Continuation continuation);
}
