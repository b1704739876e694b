/*
 * Checks how EnvelopeMapper turns login envelopes into Result2. A successful envelope with a user
 * and a token becomes a session, and each failure shape becomes the AppError the screens show.
 */
package app.auth.data

import app.share.result.AppError
import app.share.result.Result2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EnvelopeMapperTest {
    @Test
    fun successWithUserAndTokenBecomesASession() {
        val before = System.currentTimeMillis()
        val result = EnvelopeMapper.toResult(
            ApiEnvelope(true, "0", null, LoginResponseData(User(42), TokenInfo("a", "r", 60), isNewUser = true)),
        )
        val session = (result as Result2.Success).value
        assertEquals("42", session.userId)
        assertEquals("a", session.accessToken)
        assertEquals("r", session.refreshToken)
        assertTrue(session.isNewUser)
        // The lifetime of 60 is read as seconds, so expiresAt must be at least the time before the
        // call plus 60,000 ms.
        assertTrue(session.expiresAt >= before + 60_000)
    }

    @Test
    fun failuresMapToTheErrorsTheScreensShow() {
        // Success without token info is still a failure, reported with code no_data.
        assertEquals(
            AppError.ApiBusiness(code = "no_data", message = "Server returned success without login data"),
            (EnvelopeMapper.toResult(ApiEnvelope(true, "0", null, LoginResponseData(User(1)))) as Result2.Failure).error,
        )
        // A failure carrying a reactivate token maps to AccountDeactivated with its remaining
        // days; the next case's blank token falls back to the server's code and message.
        assertEquals(
            AppError.AccountDeactivated(reactivateToken = "rt", remainingDays = 7),
            (EnvelopeMapper.toResult(ApiEnvelope(false, "40302", "gone", LoginResponseData(reactivateToken = "rt", remainingDays = 7))) as Result2.Failure).error,
        )
        assertEquals(
            AppError.ApiBusiness(code = "40302", message = "gone"),
            (EnvelopeMapper.toResult(ApiEnvelope(false, "40302", "gone", LoginResponseData(reactivateToken = " "))) as Result2.Failure).error,
        )
        // An empty code becomes unknown and a missing message becomes empty.
        assertEquals(
            AppError.ApiBusiness(code = "unknown", message = ""),
            (EnvelopeMapper.toResult(ApiEnvelope<LoginResponseData>(false, "")) as Result2.Failure).error,
        )
    }
}
