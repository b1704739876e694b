/*
 * Kotlin suspend-function contract for reading the current AuthSession, logging in with one, and
 * logging out.
 */
package app.devicephone;

import kotlin.coroutines.Continuation;

public interface AuthRepository {
    Object getSession(Continuation<? super AuthSession> continuation);

    Object logout(Continuation continuation);

    Object loginWith(AuthSession authSession, Continuation continuation);
}
