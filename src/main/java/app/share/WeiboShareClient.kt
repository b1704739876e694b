/*
 * Shares text and an optional image to the Weibo app through its SDK. share checks the activity,
 * installation and configuration, and stores a PendingLaunch. It then loads image bytes on an IO
 * thread and passes the prepared launch to startOrQueue, which either launches at once or starts
 * SDK registration; registration launches the stored request once it succeeds. One lock guards the
 * SDK instance, its state, and the pending and active launches, and identity checks drop any
 * launch a newer share replaced. handleActivityResult sends the publisher's result to the active
 * launch, and completeActive clears that launch before calling its callback.
 */
package app.share

import android.app.Activity
import android.app.Application
import android.content.Intent
import app.log.Logger
import app.share.api.ShareActivityListener
import app.share.api.ShareErrorCode
import app.share.result.Result2
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.SdkListener
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.sina.weibo.sdk.share.WbShareCallback
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.SupervisorJob

/**
 * Tracks SDK registration: NOT_STARTED until startOrQueue claims it, INITIALIZING until the
 * listener reports, READY after onInitSuccess; abortInit goes back to NOT_STARTED so a later share
 * tries again.
 */
private enum class SdkState {
    NOT_STARTED,
    INITIALIZING,
    READY,
}

/**
 * One share on its way to the publisher; imageData stays null until the IO load ends, and copy
 * makes a new object, which matters because pendingLaunch and activeLaunch are compared by
 * identity.
 */
@ConsistentCopyVisibility
private data class PendingLaunch internal constructor(
    val messageBody: WeiboSharePayload,
    val callback: ShareCallback,
    val imageData: ByteArray? = null,
)

/**
 * Weibo multi-message share client.
 */
internal class WeiboShareClient(
    private val application: Application,
    private val appKey: String,
    private val redirectUri: String,
    private val imageProvider: TokenFetcher = ThumbnailLoader(application, WEIBO_IMAGE_LIMIT_BYTES),
) : ShareDispatch, ShareActivityListener {
    /**
     * Guards wbApi, state, pendingLaunch and activeLaunch; callbacks and SDK calls are made after
     * the lock is released.
     */
    private val lock = Any()
    /**
     * SupervisorJob keeps one failing share coroutine from cancelling the others; Main.immediate
     * runs a launched body at once when share is already on the main thread.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var wbApi: IWBAPI? = null
    /**
     * Held weakly, so get() returns null once the activity is detached or collected, which makes
     * isReady false and share fail.
     */
    private var activityRef: WeakReference<Activity> = WeakReference(null)
    private var state = SdkState.NOT_STARTED
    /**
     * Holds the newest request not yet shown; a new share overwrites it, while activeLaunch keeps
     * the request the publisher is currently showing.
     */
    private var pendingLaunch: PendingLaunch? = null
    private var activeLaunch: PendingLaunch? = null

    override fun isReady(): Boolean {
        Logger.debug("WeiboShareSDK", "isAvailable: query")
        return activityRef.get() != null && isWeiboInstalled()
    }

    override fun share(messageBody: WeiboSharePayload, callback: ShareCallback): Result2<Unit> {
        Logger.info("WeiboShareSDK", "share: begin, requestId=${messageBody.requestId}")
        if (activityRef.get() == null || !isWeiboInstalled()) {
            Logger.warn("WeiboShareSDK", "share: unavailable")
            return ShareUrlUtils.toErrorResult(ShareErrorCode.SDK_LAUNCH_FAILED)
        }
        if (appKey.isBlank() || redirectUri.isBlank()) {
            Logger.error("WeiboShareSDK", "share: missing client configuration")
            return ShareUrlUtils.toErrorResult(ShareErrorCode.SDK_INIT_FAILED)
        }

        // A later share overwrites this field, which makes this call's coroutine stop after its
        // image load.
        val launch = PendingLaunch(messageBody, callback)
        synchronized(lock) {
            pendingLaunch = launch
        }

        scope.launch {
            val imageData =
                withContext(Dispatchers.IO) {
                    imageProvider.fetchToken(messageBody.imageUrl)
                }
            val prepared = launch.copy(imageData = imageData)
            val current =
                synchronized(lock) {
                    // Another share replaced this launch during the image load, so it is dropped
                    // without its callback being called.
                    if (pendingLaunch !== launch) {
                        false
                    } else {
                        // Stores the copy so the identity checks in launchPrepared match prepared
                        // rather than the imageless original.
                        pendingLaunch = prepared
                        true
                    }
                }
            if (current) {
                startOrQueue(prepared)
            }
        }
        // Success only means the request was accepted; the outcome reaches callback later.
        return Result2.Success(Unit)
    }

    override fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean {
        Logger.debug(
            "WeiboShareSDK",
            "handleActivityResult: requestCode=$requestCode, resultCode=$resultCode",
        )
        // Returns false when no SDK instance exists or no launch is active, leaving the result to
        // other handlers.
        val api = synchronized(lock) { wbApi } ?: return false
        val pending = synchronized(lock) { activeLaunch } ?: return false
        // Only a result with data and request code WEIBO_SHARE_REQUEST_CODE goes to the SDK, which
        // reports through WeiboShareCallback.
        return if (data != null && api.isShareResult(requestCode, resultCode, data)) {
            runCatching {
                api.doResultIntent(data, WeiboShareCallback(pending, this))
            }.onFailure { failure ->
                Logger.error(
                    "WeiboShareSDK",
                    "handleActivityResult: failed, error=${failure::class.java.simpleName}",
                )
                // If the SDK throws while reading the result, the active launch ends with
                // CALLBACK_FAILED; completeActive does nothing if it already ended.
                completeActive(pending) { it.onResult(ShareErrorCode.CALLBACK_FAILED) }
            }
            true
        } else if (data == null && requestCode == WEIBO_SHARE_REQUEST_CODE) {
            WeiboShareCallback(pending, this).onCancel()
            true
        } else {
            false
        }
    }

    override fun attachActivity(activity: Activity) {
        Logger.debug("WeiboShareSDK", "attachActivity")
        // Replaces any earlier activity; launchPrepared uses whichever activity was attached last.
        activityRef = WeakReference(activity)
    }

    override fun detachActivity(activity: Activity) {
        Logger.debug("WeiboShareSDK", "detachActivity")
        // Clears the reference only for the stored activity, so a newer activity attached by
        // attachActivity is kept.
        if (activityRef.get() === activity) {
            activityRef.clear()
        }
    }

    private fun startOrQueue(launch: PendingLaunch) {
        Logger.debug("WeiboShareSDK", "startOrQueue: requestId=${launch.messageBody.requestId}")
        val readyApi = synchronized(lock) {
            // READY launches at once, INITIALIZING leaves the launch in pendingLaunch for
            // onInitSuccess, and NOT_STARTED claims initialization by moving to INITIALIZING
            // inside the lock.
            when (state) {
                SdkState.READY -> wbApi
                SdkState.INITIALIZING -> null
                SdkState.NOT_STARTED -> {
                    state = SdkState.INITIALIZING
                    null
                }
            }
        }
        if (readyApi != null) {
            launchPrepared(readyApi, launch)
            return
        }
        // Initialization runs while no SDK instance has been created yet.
        val shouldInitialize = synchronized(lock) {
            state == SdkState.INITIALIZING && wbApi == null
        }
        if (shouldInitialize) {
            initializeSdk()
        }
    }

    private fun initializeSdk() {
        Logger.info("WeiboShareSDK", "initializeSdk: begin")
        runCatching {
            WBAPIFactory.createWBAPI(application)
        }.onSuccess { api ->
            synchronized(lock) { wbApi = api }
            val authInfo = AuthInfo(application, appKey, redirectUri, WEIBO_SCOPE)
            runCatching {
                api.registerApp(
                    application,
                    authInfo,
                    object : SdkListener {
                        override fun onInitSuccess() {
                            Logger.info("WeiboShareSDK", "initializeSdk: success")
                            // Reads pendingLaunch in the same lock that sets READY, so a launch
                            // queued during registration is launched here and a later one goes
                            // straight through startOrQueue.
                            val pending = synchronized(lock) {
                                state = SdkState.READY
                                pendingLaunch
                            }
                            pending?.let { launchPrepared(api, it) }
                        }

                        override fun onInitFailure(exception: Exception?) {
                            Logger.error(
                                "WeiboShareSDK",
                                "initializeSdk: failed, error=${exception?.javaClass?.simpleName ?: "unknown"}",
                            )
                            abortInit()
                        }
                    },
                )
            }.onFailure { failure ->
                Logger.error("WeiboShareSDK", "initializeSdk: register failed, error=${failure::class.java.simpleName}")
                abortInit()
            }
        }.onFailure { failure ->
            Logger.error("WeiboShareSDK", "initializeSdk: create failed, error=${failure::class.java.simpleName}")
            abortInit()
        }
    }

    private fun launchPrepared(
        api: IWBAPI,
        launch: PendingLaunch,
    ) {
        // With no activity the launch fails with SDK_LAUNCH_FAILED; it is removed from
        // pendingLaunch only if still current, but its callback is told either way.
        val activity = activityRef.get()
        if (activity == null) {
            synchronized(lock) {
                if (pendingLaunch === launch) {
                    pendingLaunch = null
                }
            }
            launch.callback.onResult(ShareErrorCode.SDK_LAUNCH_FAILED)
            return
        }

        // Moves the launch from pending to active only if no newer share replaced it; a replaced
        // launch returns silently.
        val shouldLaunch = synchronized(lock) {
            if (pendingLaunch !== launch) {
                false
            } else {
                pendingLaunch = null
                activeLaunch = launch
                true
            }
        }
        if (!shouldLaunch) {
            return
        }

        val message =
            WeiboMultiMessage().apply {
                textObject = TextObject().apply {
                    text = launch.messageBody.text
                }
                // With no image bytes, or bytes rejected by buildImageObject, the message carries
                // text only.
                imageObject =
                    launch.imageData?.let { buildImageObject(it) }
            }
        runCatching {
            api.shareMessage(activity, message, true)
            Logger.info("WeiboShareSDK", "launchPrepared: publisher launched, requestId=${launch.messageBody.requestId}")
        }.onFailure { failure ->
            Logger.error("WeiboShareSDK", "launchPrepared: failed, error=${failure::class.java.simpleName}")
            // A throw from shareMessage ends the just-activated launch with SDK_LAUNCH_FAILED.
            completeActive(launch) { it.onResult(ShareErrorCode.SDK_LAUNCH_FAILED) }
        }
    }

    /**
     * Returns null when the SDK's checkArgs rejects the bytes.
     */
    private fun buildImageObject(imageData: ByteArray): ImageObject? =
        ImageObject()
            .apply {
                this.imageData = imageData
            }
            .takeIf { it.checkArgs() }
            .also {
                if (it == null) {
                    Logger.warn("WeiboShareSDK", "image messageBody rejected; sharing text only")
                }
            }

    /**
     * Takes the callback only while launch is still active and clears activeLaunch in the same
     * lock, so of two completions for one launch only the first runs its action.
     */
    private fun completeActive(
        launch: PendingLaunch,
        action: (ShareCallback) -> Unit,
    ) {
        val callback =
            synchronized(lock) {
                launch.callback.takeIf {
                    activeLaunch === launch
                }.also {
                    if (it != null) {
                        activeLaunch = null
                    }
                }
            } ?: return
        action(callback)
    }

    /**
     * Drops the SDK instance and resets state so the next share starts registration again; only
     * the pending launch is failed with SDK_INIT_FAILED, and activeLaunch is left unchanged.
     */
    private fun abortInit() {
        val pending = synchronized(lock) {
            state = SdkState.NOT_STARTED
            wbApi = null
            pendingLaunch.also { pendingLaunch = null }
        }
        pending?.callback?.onResult(ShareErrorCode.SDK_INIT_FAILED)
    }

    /**
     * True only if the Weibo package is found and enabled; a missing package throws
     * NameNotFoundException, which getOrDefault turns into false.
     */
    private fun isWeiboInstalled(): Boolean =
        runCatching {
            @Suppress("DEPRECATION")
            application.packageManager.getApplicationInfo(WEIBO_PACKAGE, 0).enabled
        }.getOrDefault(false)

    /**
     * The served Weibo SDK (11.11.1) has no IWBAPI.isShareResult. Its shareMessage starts the
     * share activity for a result with request code 10001, so only that code is a share result.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun IWBAPI.isShareResult(requestCode: Int, resultCode: Int, data: Intent): Boolean =
        requestCode == WEIBO_SHARE_REQUEST_CODE

    /**
     * Ties SDK outcomes to one launch; each goes through completeActive, so an outcome for a
     * launch that is no longer active is ignored.
     */
    private class WeiboShareCallback(
        private val launch: PendingLaunch,
        private val client: WeiboShareClient,
    ) : WbShareCallback {
        override fun onComplete() {
            Logger.info("WeiboShareSDK", "share callback: completed, requestId=${launch.messageBody.requestId}")
            client.completeActive(launch) { it.onComplete() }
        }

        override fun onCancel() {
            Logger.info("WeiboShareSDK", "share callback: cancelled, requestId=${launch.messageBody.requestId}")
            client.completeActive(launch) { it.onCancel() }
        }

        override fun onError(error: UiError?) {
            Logger.error(
                "WeiboShareSDK",
                "share callback: failed, requestId=${launch.messageBody.requestId}, code=${error?.errorCode ?: -1}",
            )
            client.completeActive(launch) { it.onResult(ShareErrorCode.CALLBACK_FAILED) }
        }
    }

    private companion object {
        const val WEIBO_SCOPE =
            "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"
        const val WEIBO_PACKAGE = "com.sina.weibo"
        /**
         * Passed to the default ThumbnailLoader as its byte limit.
         */
        const val WEIBO_IMAGE_LIMIT_BYTES = 204800
        /**
         * Checked by isShareResult and by the cancel branch for results without data in
         * handleActivityResult.
         */
        const val WEIBO_SHARE_REQUEST_CODE = 10001
    }
}
