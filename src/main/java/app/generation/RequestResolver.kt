/*
 * Maps submit requests and error codes to actions, and keeps only references whose visibility is
 * public.
 */
package app.generation

import app.navigation.AccessLevel
import app.share.result.ErrorCode

class RequestResolver {
    
    /**
     * The ignore flag is checked before the guest check, so an ignored guest request yields
     * Ignore, not RequireAuthentication.
     */
    fun resolveAccess(accessMode: AccessLevel, ignored: Boolean, token: Long): SubmitAction {
        if (ignored) {
            return SubmitAction.Ignore.INSTANCE
        }
        if (accessMode == AccessLevel.Guest) {
            return SubmitAction.RequireAuthentication(token)
        }
        return SubmitAction.Submit.INSTANCE
    }
    
    /**
     * Only UNAUTHORIZED carries the token into SessionExpired; every other code maps to the shared
     * ShowFailure.
     */
    fun mapError(token: Long, errorKey: ErrorCode): AuthFailure {
        if (errorKey == ErrorCode.UNAUTHORIZED) {
            return AuthFailure.SessionExpired(token)
        }
        return AuthFailure.ShowFailure.INSTANCE
    }

    fun <T> filterPublic(
        references: List<T>,
        provenance: (T) -> ContentVisibility,
    ): List<T> =
        references.filter { provenance(it) == ContentVisibility.PublicContent }
}
