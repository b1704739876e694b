/*
 * Suspends to fetch a token for a string argument, resuming with raw bytes.
 */
package app.share;

import kotlin.coroutines.Continuation;

public interface TokenFetcher {
    Object fetchToken(String str, Continuation<? super byte[]> continuation);
}
