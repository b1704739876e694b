/*
 * Drives phone OTP sign-in, expired-token refresh and sign-out against a local API server. The
 * session owner is built from the process-wide token storage and reaches the server through the
 * debug endpoint preferences. setUp clears any stored session and selects the server, so each test
 * begins signed out. newAuthRepository rebuilds the app's wiring, and signedIn adds a granted
 * session on top of it; the tests combine the two and read results from authStateFlow.
 */
package app.auth.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import apistub.ApiStubServer
import app.AppServices
import app.auth2.AuthViewModel
import app.auth2.LoginUiError
import app.devicephone.AuthModule
import app.devicephone.FlavorCapabilities
import app.devicephone.LoginProvider
import app.devicephone.SecureTokenStorageHolder
import app.devicephone.SessionState
import app.network3.DelegatingTokenRefresher
import app.network3.HttpClientFactory
import app.network3.UtdidHeaderProvider
import app.share.result.DisplayError
import app.share.result.ErrorCode
import app.share.result.Result2
import app.signin.AppleSignInProvider
import app.signin.GoogleSignInProvider
import app.storage.PreferenceStore
import hostkeystore.HostAndroidKeyStore
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Sign-in against the stand-in API, with the session owner, HTTP client and stores built as
 * AppServices.initializeAuth builds them and pointed at the stand-in through the debug endpoint
 * preferences.
 */
@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val serverClockOffset = AtomicLong(0L)
    /**
     * The server reads time through this lambda, so raising serverClockOffset ages tokens on the
     * server only while the app keeps its own clock.
     */
    private val server = ApiStubServer(clock = { System.currentTimeMillis() + serverClockOffset.get() }).start()
    /**
     * Only SMS OTP is offered, with the phone country fixed; the same capabilities go to
     * AppServices.initializeAuth and to every repository built here.
     */
    private val capabilities = FlavorCapabilities(listOf(LoginProvider.OTP_SMS), phoneCountryLocked = true)
    /**
     * Assigned by newAuthRepository, so it is the client of the repository built most recently;
     * the refresh test calls it right after building one.
     */
    private lateinit var client: HttpClient

    @Before
    fun setUp() {
        HostAndroidKeyStore.install()
        SecureTokenStorageHolder.initialize(app)
        // The session store outlives a test (it is process-wide), so each test starts signed out.
        runBlocking { AuthModule.INSTANCE.getAuthRepository().logout() }
        // Writes the encrypted debug preferences that EndpointConfig reads in newAuthRepository,
        // so the app's client targets this server.
        PreferenceStore(app).preferences("happyshrimp.debug", enableEncryption = true).apply {
            putString("debug.endpoint.selected", "CUSTOM")
            putString("debug.endpoint.customUrl", server.baseUrl)
        }
    }

    @After
    fun tearDown() = server.close()

    /** As AppServices.initializeAuth. */
    private fun newAuthRepository(): AuthRepository {
        // With debug set and CUSTOM selected in setUp, currentUrl resolves to the server's base
        // URL rather than the production one.
        val endpointConfig = EndpointConfig(
            settings = PreferenceStore(app).preferences("happyshrimp.debug", enableEncryption = true),
            debug = true,
            productionBaseUrl = "https://api.example/",
        )
        // Created empty because the client must exist before the repository; the repository's
        // session provider is attached once both are built.
        val tokenRefresher = DelegatingTokenRefresher()
        // Stored in the shared field so the tests' direct calls go through the same refresher and
        // headers as the repository. The header provider is given a lambda that returns an empty
        // string.
        client = HttpClientFactory.createClient(
            baseUrl = endpointConfig.currentUrl(),
            tokenRefresher = tokenRefresher,
            headerProvider = UtdidHeaderProvider(endpointConfig) { "" },
            tenantId = "shrimp_cn",
            tenantBrand = "happyshrimp",
            locale = "zh-CN",
            isHttpLoggingEnabled = false,
        )
        val repository = AuthRepository(
            capabilities = capabilities,
            authApi = AuthRemoteDataSource(httpClient = client),
            tokenStorage = AuthModule.INSTANCE.getAuthRepository(),
            preferences = PreferenceStore(app).preferences("happyshrimp.auth.preferences", enableEncryption = true),
            googleSignInService = GoogleSignInProvider.get(),
            appleSignInService = AppleSignInProvider.get(),
        )
        // Links the refresher to this repository's sessions; the refresh test depends on it to
        // renew the token during client.get.
        tokenRefresher.setTokenProvider(repository.sessionProvider)
        return repository
    }

    /**
     * Waits up to 10 seconds for the first matching value; if none arrives, withTimeout throws and
     * the test fails.
     */
    private fun <T> Flow<T>.await(predicate: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { first(predicate) } }

    /**
     * Waits until the stored state is known, then requests an OTP with the +86 prefix. It reads
     * the code the server last issued for the bare number and verifies it; the final cast fails
     * the test if the state is not Granted.
     */
    private fun signedIn(repository: AuthRepository, phone: String): SessionState.Granted = runBlocking {
        repository.authStateFlow.first { it != SessionState.Unknown }
        val otp = repository.requestOtp("+86$phone") as Result2.Success
        repository.verifyOtp("+86$phone", server.lastCode(phone)!!, otp.value.requestId)
        repository.authStateFlow.value as SessionState.Granted
    }

    @Test
    fun otpLoginOnTheScreenHoldsTheCooldownRejectsAWrongCodeAndGrantsTheSession() {
        // As the post-consent start-up joins sign-in.
        AppServices.initializeAuth(app, capabilities)
        // Uses the repository that AppServices created, so the screen runs on the app's own
        // wiring; the wait for Denied follows setUp's logout.
        val repository = AppServices.authRepository
        repository.authStateFlow.await { it == SessionState.Denied }
        val screen = AuthViewModel(repository)
        screen.onPhoneChanged("13800000001")

        screen.requestOtp()
        // A request id with no active method means the request has finished.
        screen.stateFlow.await { it.otpRequestId != null && it.activeMethod == null }
        val code = server.lastCode("13800000001")!!
        // More than 50 seconds left shows the cooldown started with this request.
        assertTrue(screen.stateFlow.value.otpCooldownSecondsLeft > 50)
        // A second request inside the cooldown does not reach the server: the first code stays valid.
        screen.requestOtp()
        // activeMethod stays null, so the second request never started.
        assertEquals(null, screen.stateFlow.value.activeMethod)

        // Chooses a six-digit code that differs from the issued one; setting the code submits it,
        // as the wait for an error below shows.
        screen.onCodeChanged(if (code == "000000") "111111" else "000000")
        val wrong = screen.stateFlow.await { it.error != null && it.activeMethod == null }.error
        assertEquals(
            LoginUiError(LoginProvider.OTP_SMS, DisplayError(ErrorCode.API_BUSINESS, serverMessage = "The verification code is wrong")),
            wrong,
        )
        // A wrong code leaves the session denied.
        assertEquals(SessionState.Denied, repository.authStateFlow.value)

        screen.onCodeChanged(code)
        val granted = repository.authStateFlow.await { it is SessionState.Granted } as SessionState.Granted
        // The server keys accounts by country code and number joined with a colon; the session
        // holds that account id as a string.
        assertEquals(server.accountIds()["86:13800000001"].toString(), granted.session.userId)
        assertEquals(LoginProvider.OTP_SMS.name, granted.session.loginMethod)
        // The session was stored: a new session owner (the next app start) restores it.
        assertEquals(granted, newAuthRepository().authStateFlow.await { it != SessionState.Unknown })
        screen.close()
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        val repository = newAuthRepository()
        val before = signedIn(repository, "13800000002").session
        // The server's clock passes the access token's lifetime; the app's still has it valid.
        serverClockOffset.set(2 * 3_600_000L)

        // Goes straight through the shared client; the reply must still carry the same user, so
        // the call was refreshed and retried rather than failed.
        val reply = runBlocking { client.get("api/v1/user/profile").bodyAsText() }

        assertTrue(reply, reply.contains("\"userId\":\"${before.userId}\""))
        val after = (repository.authStateFlow.value as SessionState.Granted).session
        // Both tokens rotate during the refresh while the user id stays the same.
        assertNotEquals(before.accessToken, after.accessToken)
        assertNotEquals(before.refreshToken, after.refreshToken)
        assertEquals(before.userId, after.userId)
        // A second call goes out with the new token and needs no refresh.
        runBlocking { client.get("api/v1/user/profile") }
        // The session is unchanged after the second call, so no further refresh took place.
        assertEquals(after, (repository.authStateFlow.value as SessionState.Granted).session)
    }

    @Test
    fun logoutReturnsToDeniedOnTheServerAndInTheStore() {
        val repository = newAuthRepository()
        val session = signedIn(repository, "13800000003").session

        runBlocking { repository.signOutRemote() }

        assertEquals(SessionState.Denied, repository.authStateFlow.value)
        // A new repository reading the store also settles on Denied, so the stored session was
        // cleared.
        assertEquals(SessionState.Denied, newAuthRepository().authStateFlow.await { it != SessionState.Unknown })
        // The server no longer accepts the old session's refresh token.
        assertTrue(runBlocking { AuthRemoteDataSource(client).refreshToken(session.refreshToken) } is Result2.Failure)
    }
}
