package app

import android.app.Application
import app.auth.data.AuthRepository
import app.coroutines.CoroutineDispatchers
import app.coroutines.DefaultDispatchers
import app.devicephone.SessionState
import community.LocalUserBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Built by AppServices.initializeAuth. Keeps LocalUserBlocking on the signed-in account: each
 * change of the auth state hands it the granted session's user id, or null once signed out.
 */
class AppInitializer(
    application: Application,
    authRepository: AuthRepository,
    localUserBlocking: LocalUserBlocking,
    dispatchers: CoroutineDispatchers = DefaultDispatchers,
) {
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.default)

    init {
        scope.launch {
            authRepository.authStateFlow
                .map { state -> (state as? SessionState.Granted)?.session?.userId }
                .distinctUntilChanged()
                .collect { userId -> localUserBlocking.setAccount(userId) }
        }
    }
}
