/*
 * Launches QQ and Qzone shares through the QQ SDK and routes their outcomes back to a
 * ShareProgressListener. An activity must be attached before canHandle or route can succeed, and
 * the SDK client is created on the first route. Each route stores its listener in pendingCallbacks
 * under its channel, and handleActivityResult passes the activity result to that listener.
 * Whichever listener callback fires first removes the listener and reports once. The lock guards
 * both the lazy SDK creation and the callback map.
 */
package app.share

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import app.log.AppLogger
import app.share.api.ShareActivityListener
import app.share.api.ShareErrorCode
import app.share.api.SharePlatform
import app.share.result.Result2
import qqsdk.QqError
import qqsdk.QqListener
import qqsdk.QqSdk
import java.lang.ref.WeakReference

internal class QqShareClient(
    private val application: Application,
    private val appId: String,
) : QqShareRouter, ShareActivityListener {
    private val lock = Any()
    /**
     * Held weakly so this client does not keep a finished activity alive; attachActivity replaces
     * it.
     */
    private var activityRef: WeakReference<Activity> = WeakReference<Activity>(null)
    /**
     * Holds at most one pending listener per channel, so a newer route on the same channel
     * replaces the older listener, whose later callbacks are then dropped.
     */
    private val pendingCallbacks = mutableMapOf<SharePlatform, QqShareListener>()

    @Volatile
    private var sdkClient: QqSdk? = null

    /**
     * The volatile read skips locking once the client exists, and the second check inside the lock
     * stops two threads from both creating one. A create that returns null or throws leaves
     * sdkClient null, so the next call tries again.
     */
    private fun initSdkClient(): QqSdk? {
        sdkClient?.let { return it }

        return synchronized(lock) {
            sdkClient?.let { return@synchronized it }

            runCatching {
                QqSdk.create(appId, application.applicationContext, "${application.packageName}.fileprovider")?.also {
                    sdkClient = it
                    AppLogger.d(CHANNEL_NAME, "SDK initialized lazily")
                }
            }.onFailure { err ->
                AppLogger.logError(CHANNEL_NAME, "SDK initialization failed, error=${err::class.java.simpleName}")
            }.getOrNull()
        }
    }

    /**
     * True only when an activity is attached and the channel is QQ or Qzone with at least one of
     * the listed QQ packages installed and enabled.
     */
    override fun canHandle(channel: SharePlatform): Boolean {
        return activityRef.get() != null && hasEnabledApp(channel)
    }

    private fun hasEnabledApp(channel: SharePlatform): Boolean {
        val packageList = when (channel) {
            SharePlatform.QQ,
            SharePlatform.QQ_ZONE,
            -> QQ_PACKAGE_NAMES

            else -> return false
        }
        return packageList.isNotEmpty() && packageList.any(::isAppEnabled)
    }

    /**
     * A missing package or any RuntimeException from the package manager counts as not enabled,
     * while other throwables are rethrown.
     */
    private fun isAppEnabled(packageName: String): Boolean {
        return runCatching {
            application.packageManager.getApplicationInfo(packageName, 0).enabled
        }.getOrElse { error ->
            when (error) {
                is PackageManager.NameNotFoundException,
                is RuntimeException,
                -> false

                else -> throw error
            }
        }
    }

    /**
     * Checks the attached activity, then the channel, then the SDK. The first two fail with
     * SDK_LAUNCH_FAILED and a null SDK fails with SDK_INIT_FAILED. Success only means the share
     * was launched; its outcome arrives later through the listener.
     */
    override fun route(
        messageBody: QqSharePayload,
        callback: ShareProgressListener,
    ): Result2<Unit> {
        val activity = activityRef.get() ?: return ShareUrlUtils.toErrorResult(ShareErrorCode.SDK_LAUNCH_FAILED)
        if (messageBody.channel != SharePlatform.QQ && messageBody.channel != SharePlatform.QQ_ZONE) {
            return ShareUrlUtils.toErrorResult(ShareErrorCode.SDK_LAUNCH_FAILED)
        }
        val client = initSdkClient()
            ?: return ShareUrlUtils.toErrorResult(ShareErrorCode.SDK_INIT_FAILED)

        val listener = QqShareListener(messageBody.channel, callback)
        // Registered before the launch so handleActivityResult can find it, and removed again
        // below if the launch throws.
        synchronized(lock) {
            pendingCallbacks[messageBody.channel] = listener
        }
        return runCatching {
            when (messageBody.channel) {
                SharePlatform.QQ -> client.shareToQq(
                    activity,
                    ShareBundleBuilder.toShareBundle(messageBody),
                    listener,
                )

                SharePlatform.QQ_ZONE -> client.shareToQzone(
                    activity,
                    ShareBundleBuilder.toImageShareBundle(messageBody),
                    listener,
                )

                else -> error("Unsupported QQ share channel")
            }
            AppLogger.d(CHANNEL_NAME, "share launched, channel=${messageBody.channel.name}")
        }.onFailure { err ->
            removeCallback(messageBody.channel, listener)
            AppLogger.logError(
                CHANNEL_NAME,
                "share launch failed, channel=${messageBody.channel.name}, error=${err::class.java.simpleName}",
            )
        }.fold(
            onSuccess = {
                Result2.Success(Unit)
            },
            onFailure = {
                ShareUrlUtils.toErrorResult(ShareErrorCode.SDK_LAUNCH_FAILED)
            },
        )
    }

    override fun attachActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /**
     * Dropping the activity makes canHandle and route fail until attachActivity supplies one again.
     */
    override fun detachActivity(activity: Activity) {
        if (activityRef.get() === activity) {
            activityRef.clear()
        }
    }

    /**
     * Maps the request code to a channel and hands the result to that channel's pending listener,
     * returning false for other codes or when no share is pending. The listener is not removed
     * here; it removes itself from within its own callbacks.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val channel = when (requestCode) {
            QQ_SHARE_REQUEST_CODE -> SharePlatform.QQ
            QZONE_SHARE_REQUEST_CODE -> SharePlatform.QQ_ZONE
            else -> return false
        }
        val listener = synchronized(lock) {
            pendingCallbacks[channel]
        } ?: return false
        return QqSdk.handleResult(requestCode, resultCode, data, listener)
    }

    // Removes the callback only if it is still the one registered for the channel.
    private fun removeCallback(channel: SharePlatform, listener: QqShareListener): Boolean {
        return synchronized(lock) {
            if (pendingCallbacks[channel] !== listener) {
                false
            } else {
                pendingCallbacks.remove(channel)
                true
            }
        }
    }

    /**
     * Inner so each callback can call removeCallback. Forwarding only when removal succeeds means
     * each listener reports at most one outcome, and a listener already replaced reports none.
     * Both error callbacks become onError.
     */
    private inner class QqShareListener(
        private val channel: SharePlatform,
        private val callback: ShareProgressListener,
    ) : QqListener {
        override fun onSuccess(data: Any?) {
            if (removeCallback(channel, this)) {
                callback.onComplete()
            }
        }

        override fun onErrorCode(errorCode: Int) {
            if (removeCallback(channel, this)) {
                callback.onError()
            }
        }

        /**
         * A QQ cancel is forwarded as onCancel. ShareRequestHandler2 reports that as CANCELLED.
         */
        override fun onCancel() {
            if (removeCallback(channel, this)) {
                callback.onCancel()
            }
        }

        override fun onErrorDetail(error: QqError) {
            if (removeCallback(channel, this)) {
                callback.onError()
            }
        }
    }

    companion object {
        private const val CHANNEL_NAME = "QQShareSDK"

        // Activity request codes used by the QQ SDK for QQ and Qzone shares.
        private const val QQ_SHARE_REQUEST_CODE = 10103
        private const val QZONE_SHARE_REQUEST_CODE = 10104

        private val QQ_PACKAGE_NAMES = listOf(
            "com.tencent.mobileqq",
            "com.tencent.tim",
            "com.tencent.minihd.qq",
        )
    }
}
