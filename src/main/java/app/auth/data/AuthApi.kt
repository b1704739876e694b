/*
 * Declares the suspending auth calls, each returning a Result2. Asking for an SMS code yields an
 * OtpRequestResponse; sign-in by SMS or OAuth, token refresh and reactivation yield an
 * AuthSession; deactivation and logout yield Unit.
 */
package app.auth.data

import app.devicephone.AuthSession
import app.share.result.Result2

/** The auth and account endpoints that [AuthRepository] calls; [AuthRemoteDataSource] serves them. */
interface AuthApi {
    suspend fun sendSmsCode(phone: String): Result2<OtpRequestResponse>

    suspend fun loginWithSms(phone: String, code: String, rawPhone: String): Result2<AuthSession>

    suspend fun refreshToken(refreshToken: String): Result2<AuthSession>

    suspend fun oauthLogin(provider: String, idToken: String, rawPhone: String): Result2<AuthSession>

    suspend fun reactivateAccount(reactivateToken: String): Result2<AuthSession>

    suspend fun deactivateAccount(): Result2<Unit>

    suspend fun logout(): Result2<Unit>
}
