/*
 * A single suspending handler that takes the input and returns its result as Object.
 */
package community;

import kotlin.coroutines.Continuation;

public interface ReportHandler {
   Object handle(WechatMusicShareSignInput input, Continuation continuation);
}
