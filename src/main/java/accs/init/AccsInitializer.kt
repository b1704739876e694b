package accs.init

import android.app.Application
import android.content.Context
import android.util.Log
import com.fenridor.music.android.infra.accs.AccsAppReceiver
import com.taobao.accs.ACCSManager
import com.taobao.agoo.IRegister
import com.taobao.agoo.TaobaoRegister
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Starts the ACCS channel and the Agoo registration, and binds the signed-in user to the channel.
 *
 * [initialize] binds the app once; when the channel answers bound, the device registers with Agoo
 * and [awaitReady] resumes with true. A failed start resumes it with false.
 */
object AccsInitializer {
    private const val TAG = "AccsInitializer"
    private const val APP_KEY = "YOUR_APP_KEY"
    private const val READY_TIMEOUT_MS = 10_000L

    @Volatile
    private var appContext: Context? = null

    private val started = AtomicBoolean(false)
    private val ready = CompletableDeferred<Boolean>()

    @Volatile
    private var appBound = false

    /** The last user id handed to [setUserId]; bound as soon as the channel is. */
    @Volatile
    private var userId: String? = null

    /** A process other than the main one binds its own channel; registration stays in the main process. */
    fun initializeInProcess(context: Context) {
        val appContext = context.applicationContext ?: context
        this.appContext = appContext
        if (!started.compareAndSet(false, true)) return
        Log.i(TAG, "initializeInProcess: bind channel")
        try {
            ACCSManager.bindApp(appContext, APP_KEY, AccsAppReceiver { onAppBound(appContext, registerDevice = false) })
        } catch (e: Throwable) {
            Log.e(TAG, "initializeInProcess: bind failed", e)
            ready.complete(false)
        }
    }

    /** Keeps the application so later user binding and the click entry can reach the channel. */
    fun prepareLifecycle(application: Application) {
        appContext = application
    }

    /** Binds the app to the channel once; failures are rethrown after [awaitReady] is released with false. */
    fun initialize(context: Context) {
        val appContext = context.applicationContext ?: context
        this.appContext = appContext
        if (!started.compareAndSet(false, true)) return
        Log.i(TAG, "initialize: bind channel")
        try {
            ACCSManager.bindApp(appContext, APP_KEY, AccsAppReceiver { onAppBound(appContext, registerDevice = true) })
        } catch (e: Throwable) {
            ready.complete(false)
            throw e
        }
    }

    /** A null id unbinds the current user. */
    fun setUserId(userId: String?) {
        this.userId = userId
        val context = appContext ?: return
        if (appBound) {
            bindUser(context, userId)
        }
    }

    /** Suspends until the channel is bound; false when the start failed or did not finish in time. */
    suspend fun awaitReady(): Boolean = withTimeoutOrNull(READY_TIMEOUT_MS) { ready.await() } ?: false

    private fun onAppBound(context: Context, registerDevice: Boolean) {
        appBound = true
        if (registerDevice) {
            TaobaoRegister.register(context, APP_KEY, object : IRegister() {
                override fun onSuccess(deviceToken: String?) {
                    PushEventHandler.onRegisterSuccess(deviceToken)
                }

                override fun onFailure(errCode: String?, errDesc: String?) {
                    PushEventHandler.onRegisterFailure(errCode, errDesc)
                }
            })
        }
        userId?.let { bindUser(context, it) }
        ready.complete(true)
    }

    private fun bindUser(context: Context, userId: String?) {
        try {
            if (userId.isNullOrBlank()) {
                ACCSManager.unbindUser(context)
            } else {
                ACCSManager.bindUser(context, userId)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "bindUser failed", e)
        }
    }
}
