/*
 * Turns a login response envelope into either a success holding an AuthSession or a typed AppError
 * failure.
 */
package app.auth.data

import app.devicephone.AuthSession
import app.share.result.AppError
import app.share.result.Result2

/**
 * 成功时构造 [AuthSession]；失败时根据信封携带的业务错误码映射为 [AppError] 变体：
 *  - 40302 账户注销中（且下发了重激活 token）→ [AppError.AccountDeactivated]；
 *  - 其它 → [AppError.ApiBusiness]（用服务端 code 与 message）。
 */
/** 把 [ApiEnvelope] 映射为 [Result2]。 */
internal object EnvelopeMapper {
    fun toResult(envelope: ApiEnvelope<LoginResponseData>): Result2<AuthSession> = mapEnvelope(envelope)
}

private fun mapEnvelope(envelope: ApiEnvelope<LoginResponseData>): Result2<AuthSession> =
    if (envelope.success) {
        val data = envelope.data
        val user = data?.user
        val token = data?.token
        // A success flag without both user and token becomes a "no_data" business failure, so
        // callers never get a partial session.
        if (user != null && token != null) {
            // The user id is passed as a string, and a missing isNewUser counts as false.
            Result2.Success(token.toUserSession(user.id.toString(), data?.isNewUser ?: false))
        } else {
            Result2.Failure(
                AppError.ApiBusiness(
                    code = "no_data",
                    message = "Server returned success without login data",
                ),
            )
        }
    } else {
        val data = envelope.data
        val reactivateToken = data?.reactivateToken
        // Code 40302 becomes AccountDeactivated only when a non-blank reactivate token is present;
        // otherwise it falls through to ApiBusiness.
        if (envelope.code == "40302" && !reactivateToken.isNullOrBlank()) {
            Result2.Failure(
                AppError.AccountDeactivated(
                    reactivateToken = reactivateToken,
                    remainingDays = data?.remainingDays ?: 0,
                ),
            )
        } else {
            Result2.Failure(
                AppError.ApiBusiness(
                    code = envelope.code?.ifBlank { "unknown" } ?: "unknown",
                    message = envelope.message ?: "",
                ),
            )
        }
    }
