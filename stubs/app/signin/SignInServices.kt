// Stand-in for the Google Identity (Credential Manager) and Sign in with Apple services that the
// app's sign-in code calls through app.signin (not in the repo, SDKs not served here): every
// sign-in answers "not available".
package app.signin

/** Gets a Google ID token for the app's server login. */
interface GoogleSignInService {
    suspend fun signIn(): GoogleSignInResult
}

sealed interface GoogleSignInResult {
    data class Failure(val code: String, val message: String) : GoogleSignInResult
}

object GoogleSignInProvider {
    private val service = object : GoogleSignInService {
        override suspend fun signIn(): GoogleSignInResult =
            GoogleSignInResult.Failure("not_available", "Google sign-in is not available")
    }

    fun get(): GoogleSignInService = service
}

/** Gets an Apple ID token for the app's server login. */
interface AppleSignInService {
    suspend fun signIn(): AppleSignInResult
}

sealed interface AppleSignInResult {
    data class Failure(val code: String, val message: String) : AppleSignInResult
}

object AppleSignInProvider {
    private val service = object : AppleSignInService {
        override suspend fun signIn(): AppleSignInResult =
            AppleSignInResult.Failure("not_available", "Apple sign-in is not available")
    }

    fun get(): AppleSignInService = service
}
