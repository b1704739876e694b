/*
 * Runs the download sheet for one song and keeps its state as Compose-observable properties.
 * openDownloadSheet picks a target and sets the watermark choice from the profile. startDownload
 * then asks the song repository for a download URL and saves the file through SongDownloader,
 * reporting the outcome to a SubmitTracker. toggleWatermark saves the watermark setting in the
 * background and sets isPaused until the save returns. hideDownloadSheet, reset and startDownload
 * share downloadJob, watermarkJob, the cancelled flag and downloadTracker, so a cancelled or
 * replaced job does not overwrite the state of the current one.
 */
package app.download

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.AppServices
import app.analytics.PageTracker
import app.analytics2.ProfileEvents
import app.analytics2.SubmitTracker
import app.log.AppLogger
import app.profile.FileNameFormatter
import app.profile.WatermarkLabel
import app.profile.WatermarkPolicy
import app.share.result.Result2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SongDownloadController(
    context: Context,
    private val scope: CoroutineScope,
    private val profile: ProfileState,
) {
    /**
     * A single downloader per controller; startDownload resets it before each file and
     * hideDownloadSheet cancels it.
     */
    private val downloader = SongDownloader(context)

    /**
     * Null means no sheet is open; startDownload does nothing until openDownloadSheet sets this.
     */
    var selectedSong by mutableStateOf<SongDownloadTarget?>(null)
        private set
    /**
     * Null means nothing to report. It holds Success or Failed after a download and
     * WatermarkFailed after a failed watermark save.
     */
    var result by mutableStateOf<DownloadResult?>(null)
        private set
    var isBusy by mutableStateOf(false)
        private set
    var isPromptVisible by mutableStateOf(false)
        private set
    var isCompleted by mutableStateOf(false)
        private set
    var isIncludeWatermark by mutableStateOf(true)
        private set
    /**
     * True while a watermark save is in flight; it blocks both starting a download and toggling
     * again.
     */
    var isPaused by mutableStateOf(false)
        private set
    var isAvailable by mutableStateOf(true)
        private set

    private var watermarkJob: Job? = null
    private var downloadJob: Job? = null
    /**
     * Set by a user cancel and cleared at each start, so the coroutine can tell a cancel apart
     * from a real save error when the downloader returns a failure.
     */
    private var cancelled: Boolean = false
    /**
     * The tracker of the latest download, kept so hideDownloadSheet can finish it as cancelled.
     */
    private var downloadTracker: SubmitTracker? = null

    /**
     * For example, isBusy false but isPaused true (a watermark save still pending) gives false.
     */
    val canStartDownload: Boolean
        get() = !isBusy && !isPaused && isAvailable

    val supportsWatermark: Boolean
        get() = true

    val canToggleWatermark: Boolean
        get() = supportsWatermark && !isBusy && !isPaused && isAvailable

    fun openDownloadSheet(
        next: SongDownloadTarget,
        teardownPanel: () -> Unit = {},
    ) {
        // A blank song id is ignored, and the currently open sheet stays as it is.
        if (next.getSongId().isBlank()) {
            return
        }
        AppLogger.d(TAG, "open download sheet songId=${next.getSongId()}")
        // Closes the previous sheet and cancels its download before the new target is shown.
        hideDownloadSheet(cancelDownload = true)
        teardownPanel()
        // The default comes from WatermarkPolicy.canDownload for the current profile at the
        // current time.
        isIncludeWatermark =
            if (supportsWatermark) {
                WatermarkPolicy.canDownload(
                    profile = profile.buildProfileModel(),
                    now = System.currentTimeMillis(),
                )
            } else {
                true
            }
        isAvailable = true
        isPaused = false
        selectedSong = next
        AppLogger.d(TAG, "watermark preference seeded include=$isIncludeWatermark")
    }

    fun completeDownload() {
        isCompleted = true
    }

    /**
     * While a download runs, the prompt is shown instead of closing. Otherwise the sheet closes
     * without cancelling any download job.
     */
    fun requestWatermarkPrompt() {
        if (isBusy) {
            isPromptVisible = true
        } else {
            hideDownloadSheet(cancelDownload = false)
        }
    }

    fun startDownload() {
        val song = selectedSong ?: return
        if (!canStartDownload) {
            return
        }

        AppLogger.d(TAG, "start mp3 download songId=${song.getSongId()}")
        isPromptVisible = false
        // Clearing the old result and the cancel flag keeps an earlier cancel from labelling this
        // download.
        result = null
        cancelled = false
        isBusy = true
        val songId = song.getSongId()
        // Falls back to "profile_self" when no page context is current.
        val downloadPageName = PageTracker.currentContext?.pageName ?: "profile_self"
        val tracker = SubmitTracker("download", songId, "", "MP3", 0, false, downloadPageName)
        tracker.submit()
        downloadTracker = tracker
        downloader.reset()
        val watermarkFlag = WatermarkLabel.build(includeWatermark = isIncludeWatermark, supportsWatermark = supportsWatermark)
        AppLogger.d(TAG, "download request watermark=$watermarkFlag include=$isIncludeWatermark")
        // The replaced job's cancellation handler will see a different downloadJob and leave the
        // state alone.
        downloadJob?.cancel()
        downloadJob =
            scope.launch {
                try {
                    val response =
                        AppServices.songRepository.pollDownloadUrl(
                            songId = songId,
                            format = "MP3",
                            watermark = watermarkFlag,
                        )
                    // A repository failure is finished on the tracker with the reason from
                    // ProfileEvents.errorReason.
                    if (response is Result2.Failure) {
                        tracker.finish(status = "failed", errorCode = ProfileEvents.errorReason(response.error), moderationStatus = "unknown")
                        isBusy = false
                        result = DownloadResult.Failed
                        return@launch
                    }

                    // The Failure branch has already returned, so the response is treated as
                    // Success from here on.
                    response as Result2.Success
                    val info = response.value
                    val downloadUrl = info.url
                    // A null or blank URL counts as a failed download with "invalid_response".
                    if (downloadUrl.isNullOrBlank()) {
                        tracker.finish(status = "failed", errorCode = "invalid_response", moderationStatus = "unknown")
                        isBusy = false
                        result = DownloadResult.Failed
                        return@launch
                    }

                    // Blank or missing server metadata falls back to the song's own values. For
                    // example, an empty title uses song.getTitle() and an empty format becomes
                    // "MP3".
                    val title = info.title.ifBlank { song.getTitle() }
                    val format = info.format.ifBlank { "MP3" }
                    val author = info.authorNickname ?: song.getAuthorNickname()
                    val fileName = FileNameFormatter.buildFileName(title, format, author)
                    val download = downloader.download(downloadUrl, fileName)
                    val error = download.exceptionOrNull()
                    // A successful save is reported as "success" even if cancelled was set
                    // meanwhile. Otherwise the cancel flag picks "cancelled" over
                    // "failed"/"file_save_failed".
                    tracker.finish(
                        status = when {
                            download.isSuccess -> "success"
                            cancelled -> "cancelled"
                            else -> "failed"
                        },
                        errorCode = when {
                            download.isSuccess -> "none"
                            cancelled -> "cancelled"
                            else -> "file_save_failed"
                        },
                        moderationStatus = "unknown",
                    )
                    isBusy = false
                    // A cancel, whether signalled by the flag or by a downloader error with
                    // message "cancelled", leaves result null so no failure is shown. Any other
                    // error becomes Failed.
                    result =
                        when {
                            error == null -> DownloadResult.Success(title, download.getOrThrow().uri)
                            cancelled -> null
                            error.message == "cancelled" -> null
                            else -> DownloadResult.Failed
                        }
                } catch (exception: CancellationException) {
                    tracker.finish(status = "cancelled", errorCode = "cancelled", moderationStatus = "unknown")
                    // A job replaced by a newer download leaves that download's state alone.
                    if (coroutineContext[Job] === downloadJob) {
                        // After a user cancel, result is left as it is.
                        isBusy = false
                        if (!cancelled) {
                            result = null
                        }
                    }
                } catch (throwable: Throwable) {
                    // Any other error counts as "unknown"; result is set to Failed only when the
                    // user did not cancel.
                    tracker.finish(status = "failed", errorCode = "unknown", moderationStatus = "unknown")
                    isBusy = false
                    if (!cancelled) {
                        result = DownloadResult.Failed
                    }
                }
            }
    }

    /**
     * Flips the choice at once and pauses further actions while the setting is saved. On success,
     * the profile stats are applied and the choice is recomputed from the returned profile, which
     * may differ from the requested value. On failure, the choice is reverted and WatermarkFailed
     * is reported.
     */
    fun toggleWatermark() {
        if (!canToggleWatermark) {
            return
        }

        val targetValue = !isIncludeWatermark
        isIncludeWatermark = targetValue
        isPaused = true
        AppLogger.d(TAG, "watermark preference toggle include=$targetValue")
        watermarkJob?.cancel()
        watermarkJob =
            scope.launch {
                // The expiry sent with the setting comes from WatermarkPolicy.addWatermarkPeriod
                // at the current time.
                val period = WatermarkPolicy.addWatermarkPeriod(System.currentTimeMillis())
                val updateResult =
                    AppServices.feedRepository.updateSettings(
                        downloadWatermark = targetValue,
                        downloadWatermarkExpireAt = period,
                    )
                when (updateResult) {
                    is Result2.Success -> {
                        profile.applyProfileStats(updateResult.value)
                        isIncludeWatermark = WatermarkPolicy.canDownload(updateResult.value, System.currentTimeMillis())
                        AppLogger.d(TAG, "watermark preference saved include=$isIncludeWatermark")
                    }

                    is Result2.Failure -> {
                        isIncludeWatermark = !targetValue
                        result = DownloadResult.WatermarkFailed
                        AppLogger.e(TAG, "watermark preference save failed reason=${updateResult.error}")
                    }
                }
                // Reached after either branch, so the pause always ends when the save returns.
                isPaused = false
            }
    }

    fun dismissDialog() {
        isPromptVisible = false
    }

    /**
     * Closes the sheet, cancelling any download, and resets the choice the same way
     * openDownloadSheet does.
     */
    fun resetWatermarkPreference() {
        hideDownloadSheet()
        isIncludeWatermark =
            if (supportsWatermark) {
                WatermarkPolicy.canDownload(
                    profile = profile.buildProfileModel(),
                    now = System.currentTimeMillis(),
                )
            } else {
                true
            }
    }

    /**
     * Always cancels a pending watermark save. With cancelDownload it also finishes the tracker as
     * cancelled, stops the downloader and job, and drops the job reference so that job's
     * cancellation handler skips state updates. result and isIncludeWatermark are kept.
     */
    fun hideDownloadSheet(cancelDownload: Boolean = true) {
        watermarkJob?.cancel()
        watermarkJob = null
        if (cancelDownload) {
            downloadTracker?.finish(status = "cancelled", errorCode = "cancelled", moderationStatus = "unknown")
            cancelled = true
            downloader.cancel()
            downloadJob?.cancel()
            downloadJob = null
        }
        isBusy = false
        isPaused = false
        isAvailable = true
        isPromptVisible = false
        isCompleted = false
        selectedSong = null
    }

    // Forgets the running download job without cancelling it.
    fun reset() {
        // Clears the same flags as hideDownloadSheet, but leaves the tracker, the cancel flag and
        // the downloader untouched. A job that then finishes normally still writes isBusy and
        // result.
        watermarkJob?.cancel()
        watermarkJob = null
        downloadJob = null
        isBusy = false
        isPaused = false
        isAvailable = true
        isPromptVisible = false
        isCompleted = false
        selectedSong = null
    }

    fun clearCompleted() {
        isCompleted = false
    }

    /**
     * The cancel flag makes a still-running coroutine map the downloader's error to no result
     * rather than Failed.
     */
    fun cancelDownload() {
        cancelled = true
        isPromptVisible = false
        hideDownloadSheet(cancelDownload = true)
    }

    fun showDownloadFailed() {
        result = DownloadResult.Failed
    }

    fun clearResult() {
        result = null
    }

    private companion object {
        const val TAG = "SongDownload"
    }
}
