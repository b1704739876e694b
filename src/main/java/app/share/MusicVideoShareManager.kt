/*
 * Sends a share request to WeChat through an injected client, and can turn music content into a
 * music-video card signed by a remote service. share checks readiness and the lazily created SDK
 * handle synchronously, registers the callback, and then returns success at once. A coroutine then
 * loads the thumbnail, picks the media form, opens a session and launches it. After registration,
 * progress is reported only through the registry: the coroutine must claim the token first, and
 * each later failure goes through failClaimed with that claim.
 */
package app.share

import android.app.Application
import app.share.api.ShareErrorCode
import app.share.result.Result2
import community.ServiceProvider
import community.WechatMusicShareSignInput
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every collaborator has a default, so the client, registry, uploader, feature flags, scope and
 * dispatcher can all be replaced; the flags are lambdas, so they are read on each share rather
 * than once at construction.
 */
internal class MusicVideoShareManager(
    private val application: Application,
    private val appId: String,
    private val imageProvider: TokenFetcher = ThumbnailLoader(application, MAX_THUMBNAIL_SIZE),
    private val gatewayFactory: ShareHost = WeChatShareClient(application, appId),
    private val callbackRegistry: RequestRegistry = RequestRegistry.instance,
    private val signatureRequester: ShareUploader = ShareUploader(ServiceProvider::loadFromService),
    private val isMusicPlayerCardEnabled: () -> Boolean = { false },
    private val isSignatureEnabled: () -> Boolean = { true },
    private val albumThumbnailWriter: (ByteArray) -> String? = { bytes ->
        cacheAlbumThumb(application, bytes)
    },
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val imageDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ShareDispatcher {
    // Guards only the sdk field, so concurrent first calls create at most one SDK handle.
    private val lock = Any()

    // Cached after the first successful createSdk; a failed creation leaves it null, so the next
    // share tries again.
    private var sdk: ShareTarget? = null

    override fun isReady(): Boolean = gatewayFactory.isActive

    override fun share(
        messageBody: WeChatSharePayload,
        callback: ShareEventListener,
    ): Result2<Unit> {
        // Checked before getOrInitSdk, so an inactive client never starts SDK creation.
        if (!gatewayFactory.isActive) return ShareErrorCode.SDK_LAUNCH_FAILED.toErrorResult()
        if (appId.isBlank()) return ShareErrorCode.SDK_INIT_FAILED.toErrorResult()

        val sdkInstance = getOrInitSdk() ?: return ShareErrorCode.SDK_INIT_FAILED.toErrorResult()

        // Timeline sharing needs a WeChat build that supports it.
        if (messageBody.destination == ShareScope.TIMELINE &&
            sdkInstance.version < TIMELINE_SUPPORTED_SDK_INT
        ) {
            return ShareErrorCode.SDK_LAUNCH_FAILED.toErrorResult()
        }

        // From here on the work is asynchronous, so failures reach the caller through the
        // registry, not through the returned Result2.
        val callbackToken = callbackRegistry.register(messageBody.requestId, callback)
        scope.launch {
            // A thrown error, null, an empty array, or data of MAX_THUMBNAIL_SIZE bytes or more
            // all become null, and the share continues without a thumbnail; for example, 65536
            // bytes are dropped but 65535 are kept.
            val thumbnailData = runCatching {
                withContext(imageDispatcher) {
                    imageProvider.fetchToken(messageBody.thumbnailUrl)
                }
            }.onFailure { error ->
                logInfo("thumbnail load failed, error=${error.javaClass.simpleName}")
            }.getOrNull().takeIf { data ->
                data != null && data.isNotEmpty() && data.size < MAX_THUMBNAIL_SIZE
            }

            // If the claim is refused, the coroutine stops without touching the callback; the
            // claim must come before any failClaimed or launchClaimed call.
            val claim = callbackRegistry.claimLaunch(callbackToken) ?: return@launch
            // Only Music content is rewritten. With the card flag off it becomes a Webpage of
            // musicUrl; with it on, a null from buildSignedMessageBody makes the elvis keep the
            // original media.
            val preparedMedia = (messageBody.media as? ShareContent.Music)
                ?.let { media ->
                    if (isMusicPlayerCardEnabled().not()) {
                        logDebug("music player card disabled; using webpage messageBody")
                        ShareContent.Webpage(media.musicUrl)
                    } else {
                        buildSignedMessageBody(media, thumbnailData)
                    }
                }
                ?: messageBody.media

            // Title and description come from the signature response only when the media ended up
            // as SignedMusicVideo.
            val request = WeChatShareRequest(
                transaction = messageBody.requestId,
                destination = messageBody.destination,
                title = (preparedMedia as? ShareContent.SignedMusicVideo)?.title
                    ?: messageBody.title,
                description = (preparedMedia as? ShareContent.SignedMusicVideo)?.description
                    ?: messageBody.description,
                media = preparedMedia,
                thumbnailData = thumbnailData,
            )

            // An exception from openSession is logged and handled like a null session, which fails
            // the claim with SDK_LAUNCH_FAILED.
            val session = runCatching {
                sdkInstance.openSession(request)
            }.onFailure { error ->
                logInfo("share prepare failed, error=${error.javaClass.simpleName}")
            }.getOrNull()

            if (session == null) {
                callbackRegistry.failClaimed(claim, ShareErrorCode.SDK_LAUNCH_FAILED)
                return@launch
            }

            // launchClaimed receives the session's success flag as a lambda; false fails the
            // claim, while true is only logged here.
            val accepted = runCatching {
                callbackRegistry.launchClaimed(claim) {
                    session.isSuccessful
                }
            }.onFailure { error ->
                logInfo("share launch failed, error=${error.javaClass.simpleName}")
            }.getOrNull() ?: return@launch

            if (accepted.not()) {
                callbackRegistry.failClaimed(claim, ShareErrorCode.SDK_LAUNCH_FAILED)
            } else {
                logDebug("share launched, destination=${messageBody.destination.name}")
            }
        }
        // Success means only that the work was queued; the real outcome arrives through callback.
        return Result2.Success(Unit)
    }

    // Returns null to mean "keep the original Music media"; it needs a positive duration, a
    // non-blank identification and a non-empty thumbnail.
    private suspend fun buildSignedMessageBody(
        music: ShareContent.Music,
        thumbnailData: ByteArray?,
    ): ShareContent? {
        val durationMillis = music.durationMilliseconds
        if (
            durationMillis <= 0 ||
            music.identification.isBlank() ||
            thumbnailData == null ||
            thumbnailData.isEmpty()
        ) {
            return null
        }

        // With signing off, the native card is still built, but it carries no signature, hashes or
        // album file.
        if (isSignatureEnabled().not()) {
            logDebug("share signature disabled; using unsigned native music-video messageBody")
            return ShareContent.UnsignedMusicVideo(
                musicUrl = music.musicUrl,
                musicDataUrl = music.musicDataUrl,
                singerName = music.singerName,
                durationMilliseconds = music.durationMilliseconds,
                identification = music.identification,
            )
        }

        // The same digest is sent as both hashes because the album thumbnail file is written from
        // these same bytes.
        val thumbHash = digestHex(thumbnailData)
        val signature = runCatching {
            signatureRequester.upload(
                WechatMusicShareSignInput(
                    songId = music.identification,
                    landingUrl = music.musicUrl,
                    singerName = music.singerName,
                    thumbDataHash = thumbHash,
                    hdAlbumThumbFileHash = thumbHash,
                ),
            )
        }.onFailure { error ->
            logInfo("signature request failed, error=${error.javaClass.simpleName}")
        }.getOrNull() ?: return null

        // A response that names another app id or has a blank signature is discarded, so the
        // original media is used.
        if (
            signature.openAppId != appId ||
            signature.msgSignature.isBlank()
        ) {
            logWarning("signature response rejected")
            return null
        }

        // The album file is written only after the signature is accepted; a null path from the
        // writer also falls back to the original media.
        val albumThumbAsset = albumThumbnailWriter(thumbnailData) ?: return null

        return ShareContent.SignedMusicVideo(
            title = signature.title,
            description = signature.description,
            musicUrl = signature.musicUrl,
            musicDataUrl = signature.musicDataUrl,
            singerName = signature.singerName,
            durationMilliseconds = signature.duration,
            albumName = signature.albumName,
            musicGenre = signature.musicGenre,
            issueDate = signature.issueDate,
            identification = signature.identification,
            thumbDataHash = signature.thumbDataHash,
            hdAlbumThumbFileHash = signature.hdAlbumThumbFileHash,
            hdAlbumThumbFilePath = albumThumbAsset,
            messageSignature = signature.msgSignature,
        )
    }

    private fun getOrInitSdk(): ShareTarget? = synchronized(lock) {
        // createSdk runs while the lock is held, so other callers wait for its registration work.
        sdk ?: createSdk()?.also { sdk = it }
    }

    private fun createSdk(): ShareTarget? {
        // Creation succeeds only if the session exists, isAvailable returns true and runWhenReady
        // does not throw; any failing step returns null and leaves sdk unset.
        val sdkInstance = runCatching { gatewayFactory.session }.onFailure { error ->
            logInfo("SDK create failed, error=${error.javaClass.simpleName}")
        }.getOrNull()
        if (sdkInstance == null) return null
        if (runCatching { sdkInstance.isAvailable() }.getOrNull() != true) {
            logInfo("registerApp failed")
            return null
        }
        return runCatching { gatewayFactory.runWhenReady { refreshRegistration(sdkInstance) } }
            .onFailure { error ->
                logInfo("refresh receiver registration failed, error=${error.javaClass.simpleName}")
            }
            .map { sdkInstance }
            .getOrNull()
    }

    // Errors are only logged, so a failed re-registration never makes the runWhenReady call fail.
    private fun refreshRegistration(sdkInstance: ShareTarget) {
        runCatching {
            sdkInstance.isAvailable()
        }.onFailure { error ->
            logInfo("refresh registerApp failed, error=${error.javaClass.simpleName}")
        }
    }

    private fun ShareErrorCode.toErrorResult(): Result2<Nothing> = ShareUrlUtils.toErrorResult(this)

    private companion object {
        // Serves as the loader's size limit and as the exclusive upper bound on accepted thumbnail
        // bytes.
        private const val MAX_THUMBNAIL_SIZE = 65536
        // Compared with the SDK version only for TIMELINE destinations.
        private const val TIMELINE_SUPPORTED_SDK_INT = 553779201
    }
}
