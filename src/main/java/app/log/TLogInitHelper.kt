package app.log

import android.content.Context

/**
 * Holds the remote-log (TLog) setup: the app key from [init], the rest of the configuration from
 * [start], and the user the logs are bound to. start before init, or a second start, changes
 * nothing. The RSA public key is kept but never logged.
 */
object TLogInitHelper {
    private const val TAG = "TLogInit"

    /** This object, for callers that reach it through an instance. */
    @JvmStatic
    val instance: TLogInitHelper
        get() = this

    @Volatile
    var appKey: String? = null
        private set

    @Volatile
    var config: Config? = null
        private set

    @Volatile
    var userId: String? = null
        private set

    @Volatile
    var userSegment: String? = null
        private set

    val isStarted: Boolean
        get() = config != null

    /** The configuration [start] was given. */
    class Config(
        val appKey: String,
        val appVersion: String,
        val utdid: String,
        internal val rsaPublicKey: String,
    )

    @JvmStatic
    fun init(context: Context, appKey: String) {
        this.appKey = appKey
        AppLogger.debug(TAG, "init package=${context.packageName}")
    }

    @JvmStatic
    fun start(
        context: Context,
        appKey: String,
        appVersion: String,
        utdid: String,
        rsaPublicKey: String,
    ) {
        synchronized(this) {
            if (this.appKey == null || config != null) return
            config = Config(appKey, appVersion, utdid, rsaPublicKey)
        }
        AppLogger.debug(TAG, "start package=${context.packageName} appVersion=$appVersion")
    }

    /** Binds the logs to [userId]; null unbinds them. */
    @JvmStatic
    fun setUserId(userId: String?) {
        this.userId = userId
    }

    /** Binds the logs to [userId] and its [userSegment]. */
    @JvmStatic
    fun setUserIdentity(userId: String?, userSegment: String?) {
        this.userId = userId
        this.userSegment = userSegment
    }
}
