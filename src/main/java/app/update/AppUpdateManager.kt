/*
 * Checks a remote manifest for a newer build, publishes the outcome as Compose state, and
 * downloads the APK and hands it off for installation. performCheck is the single check path:
 * checkForUpdate calls it for outside callers, and the manifest change listener calls it with the
 * throttle bypassed. A mutex runs checks one at a time, so lastCheckTime and the published updates
 * change one check at a time. startDownload takes pendingUpdate, or else availableUpdate, runs
 * downloadApk with resumable retries, then launches the installer or falls back to a browser.
 * Stored snooze and skip values decide, through shouldPresent, whether a found update becomes
 * pendingUpdate.
 */
package app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.device2.ConsentStore
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class AppUpdateManager(context: Context) {
    private val appContext: Context = context.applicationContext
    private val prefs = appContext.getSharedPreferences("happyshrimp.app-update", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Main.immediate makes the
     * state writes in launched coroutines run on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val appUpdateChecker = RemoteUpdateChecker("happyMusicAndroid")
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followSslRedirects(true)
        .followRedirects(true)
        .build()

    /**
     * availableUpdate holds the enabled update from the last good check. pendingUpdate is set only
     * when shouldPresent accepts that update, and it is cleared by snoozing or by any check that
     * finds nothing.
     */
    var availableUpdate by mutableStateOf<RemoteAppUpdate?>(null)
        private set
    var pendingUpdate by mutableStateOf<RemoteAppUpdate?>(null)
        private set
    var isCheckInProgress by mutableStateOf(false)
        private set
    var status by mutableStateOf<DownloadState>(DownloadState.Idle)
        private set

    private var updateJob: Job? = null
    /**
     * Marked volatile because downloadApk assigns it on an IO thread, while startDownload,
     * cancelStaleDownload and shutdown cancel it from the main thread.
     */
    @Volatile private var activeCall: Call? = null
    /**
     * Written only inside the mutex and only by non-forced checks, so a forced check leaves the
     * five-minute throttle window where it was.
     */
    private var lastCheckTime = 0L

    init {
        // A failed registration is only logged, and explicit checks through checkForUpdate still
        // work.
        runCatching {
            appUpdateChecker.setChangeListener {
                onManifestChanged()
            }
        }.onFailure { e ->
            Log.w("AppUpdate", "Orange update listener registration failed", e)
        }
    }

    // Drops a download that belongs to a different version than the one now offered.
    private fun cancelStaleDownload(versionCode: Int?) {
        // Each non-idle state carries its version code. Idle maps to null, so an idle manager
        // never has anything to cancel.
        val currentVersion = when (val state = status) {
            DownloadState.Idle -> null
            is DownloadState.Downloading -> state.versionCode
            is DownloadState.Downloaded -> state.versionCode
            is DownloadState.Failed -> state.versionCode
        }
        // Passing null drops any download or result. For example, status Downloading(25) with 26
        // offered is cancelled and reset to Idle, while 25 offered keeps it running.
        if (currentVersion != null && currentVersion != versionCode) {
            activeCall?.cancel()
            updateJob?.cancel()
            status = DownloadState.Idle
        }
    }

    /**
     * Hides this version for one hour: with now at 1,000,000 the stored snoozed_until is
     * 3,601,000.
     */
    private fun RemoteAppUpdate.snooze(now: Long) {
        prefs.edit()
            .putInt("snoozed_version_code", versionCode)
            .putLong("snoozed_until", now + 3_600_000L)
            .apply()
        pendingUpdate = null
    }

    private fun onManifestChanged() {
        Log.i("AppUpdate", "Orange update manifest changed; scheduling an unthrottled recheck")
        // Launched because the listener callback cannot suspend. force stays false, so the recheck
        // still updates lastCheckTime and passes false as bypassGate.
        scope.launch {
            performCheck(
                force = false,
                now = System.currentTimeMillis(),
                bypassThrottle = true,
            )
        }
    }

    suspend fun checkForUpdate(
        force: Boolean = false,
        now: Long = System.currentTimeMillis(),
    ): RemoteUpdateCheckResult = performCheck(force = force, now = now, bypassThrottle = false)

    private suspend fun performCheck(
        force: Boolean,
        now: Long,
        bypassThrottle: Boolean,
    ): RemoteUpdateCheckResult {
        val consented = ConsentStore.isConsented()
        // Unless isStateTransition(false, consented) returns true, the check ends as Deferred
        // before any throttle test or network call.
        if (!isStateTransition(false, consented)) {
            Log.i("AppUpdate", "Update check deferred until privacy consent is complete")
            return RemoteUpdateCheckResult.Deferred
        }
        // An early exit that avoids waiting on the lock. For example, lastCheckTime 1,000,000 and
        // now 1,200,000 give 200,000, which is below 300,000, so the result is Throttled.
        if (!force && !bypassThrottle && now - lastCheckTime < 300_000L) {
            return RemoteUpdateCheckResult.Throttled
        }
        val requiredMutex = mutex
        requiredMutex.lock()
        try {
            // Another check may have finished while this one waited for the lock.
            val checkNow = System.currentTimeMillis()
            if (!force && !bypassThrottle && checkNow - lastCheckTime < 300_000L) {
                return RemoteUpdateCheckResult.Throttled
            }
            // Stamped before the fetch, so a failed fetch still starts a new throttle window.
            if (!force) lastCheckTime = checkNow
            // Reset in the inner finally, so every outcome, including an error, ends the
            // in-progress flag.
            isCheckInProgress = true
            return try {
                val snapshot = appUpdateChecker.fetchRemoteUpdate(forceRefresh = force)
                // A manifest that is not ready clears both updates and reports Deferred rather
                // than Error.
                if (!snapshot.isOrangeReady) {
                    cancelStaleDownload(null)
                    availableUpdate = null
                    pendingUpdate = null
                    Log.i("AppUpdate", "Orange update manifest is not ready; update check disabled safely")
                    RemoteUpdateCheckResult.Deferred
                } else {
                    val remoteUpdate = parseUpdateInfo(snapshot.rawManifest)
                    // A disabled entry, or a version code of 22 or lower, counts as up to date.
                    // For example, 22 gives UpToDate and 23 goes on.
                    if (!remoteUpdate.enabled || remoteUpdate.versionCode <= 22) {
                        cancelStaleDownload(null)
                        availableUpdate = null
                        pendingUpdate = null
                        RemoteUpdateCheckResult.UpToDate
                    } else {
                        cancelStaleDownload(remoteUpdate.versionCode)
                        availableUpdate = remoteUpdate
                        // Missing preferences read as -1 and 0. A false result still leaves
                        // availableUpdate set and still returns Available, so only pendingUpdate
                        // is withheld.
                        if (remoteUpdate.shouldPresent(
                                skippedVersionCode = prefs.getInt("skipped_version_code", -1),
                                snoozedVersionCode = prefs.getInt("snoozed_version_code", -1),
                                snoozedUntil = prefs.getLong("snoozed_until", 0L),
                                now = checkNow,
                                bypassGate = force,
                            )) {
                            pendingUpdate = remoteUpdate
                        }
                        RemoteUpdateCheckResult.Available(remoteUpdate)
                    }
                }
            } catch (e: Throwable) {
                // Any failure, whether in the fetch or the parse, clears both updates and drops
                // any existing download.
                cancelStaleDownload(null)
                availableUpdate = null
                pendingUpdate = null
                Log.w("AppUpdate", "Orange update manifest check failed", e)
                RemoteUpdateCheckResult.Error(e)
            } finally {
                isCheckInProgress = false
            }
        } finally {
            // The unlock sits in the outer finally, so the Throttled return from inside the lock
            // also releases the mutex.
            requiredMutex.unlock()
        }
    }

    fun shutdown() {
        Log.i("AppUpdate", "Closing update manager")
        // Listener first, then the in-flight HTTP call, then the scope. This stops rechecks,
        // downloads and pending state writes.
        appUpdateChecker.stopListening()
        activeCall?.cancel()
        scope.cancel()
    }

    fun clearPendingUpdate() {
        // pendingUpdate is cleared only for a non-forced update whose download is running. A
        // forced update stays pending.
        if (pendingUpdate?.forceUpdate == false && status is DownloadState.Downloading) {
            pendingUpdate = null
        }
    }

    fun startDownload(onFailure: () -> Unit) {
        val update = pendingUpdate ?: availableUpdate
        if (update == null) {
            onFailure()
            return
        }
        val current = status
        // Reuses a finished, non-empty file of the same version and installs it without any
        // network call.
        if (current is DownloadState.Downloaded &&
                current.versionCode == update.versionCode &&
                current.file.isFile &&
                current.file.length() > 0L
        ) {
            current.file.install(update, onFailure)
            return
        }
        // A download of the same version is already running, so repeated taps do not restart it.
        if (current is DownloadState.Downloading && current.versionCode == update.versionCode) return

        // Any download of another version is cancelled before the new job starts.
        activeCall?.cancel()
        updateJob?.cancel()
        updateJob = scope.launch {
            status = DownloadState.Downloading(update.versionCode, 0)
            runCatching { update.downloadApk() }
                .onSuccess { file ->
                    status = DownloadState.Downloaded(update.versionCode, file)
                    file.install(update, onFailure)
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    Log.w("AppUpdate", "APK download failed", e)
                    status = DownloadState.Failed(update.versionCode, e)
                    onFailure()
                }
        }
    }

    private suspend fun RemoteAppUpdate.downloadApk(): File = withContext(Dispatchers.IO) {
        // The external cache is used when present, otherwise the internal cache.
        val downloadDir = File(appContext.externalCacheDir ?: appContext.cacheDir, "updates")
        if (!downloadDir.exists() && !downloadDir.mkdirs()) {
            throw IllegalStateException("Unable to create update download directory")
        }
        val target = File(downloadDir, "happyshrimp-$versionCode.apk")
        val temp = File(downloadDir, "happyshrimp-$versionCode.download")
        // Deletes every other file, including APKs and partial downloads of other versions.
        downloadDir.listFiles()?.forEach { file ->
            if (file != target && file != temp) file.delete()
        }
        // A valid APK already in place is returned without downloading.
        if (target.isFile && isValidApk(target)) return@withContext target
        target.delete()

        var attempts = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            // Resume a partial download when the server honours the range request.
            val offset = temp.length()
            val requestBuilder = Request.Builder()
                .url(downloadUrl)
            if (offset > 0) {
                requestBuilder.header("Range", "bytes=$offset-")
            }
            val request = requestBuilder
                .get()
                .build()
            val call = httpClient.newCall(request)
            activeCall = call
            var failure: Throwable? = null
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalStateException("APK request failed with HTTP ${response.code}")
                    }
                    val body = response.body
                        ?: throw IllegalStateException("APK response body is empty")
                    // A 200 reply to a Range request carries the whole file, and append=false then
                    // truncates temp. For example, temp at 4,000 bytes with a 206 reply of 6,000
                    // gives startOffset 4,000 and a total of 10,000.
                    val resumed = offset > 0 && response.code == 206
                    val startOffset = if (resumed) offset else 0L
                    val totalBytes = if (body.contentLength() > 0) {
                        startOffset + body.contentLength()
                    } else {
                        -1L
                    }
                    var downloaded = startOffset
                    var lastPercent: Int? = null
                    body.byteStream().use { input ->
                        FileOutputStream(temp, resumed).use { output ->
                            val buffer = ByteArray(16_384)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                downloaded += read
                                val percent = percentOf(downloaded, totalBytes)
                                // Status is posted only when the percent changes, which limits the
                                // hops to the main thread.
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    withContext(Dispatchers.Main.immediate) {
                                        status = DownloadState.Downloading(versionCode, percent)
                                    }
                                }
                            }
                            output.flush()
                        }
                    }
                    // Checked only when the server sent a length. An unknown length skips the
                    // check.
                    if (totalBytes > 0L && temp.length() != totalBytes) {
                        throw IllegalStateException(
                            "APK download is incomplete: ${temp.length()} of $totalBytes bytes",
                        )
                    }
                }
            } catch (e: Throwable) {
                failure = e
            }
            if (failure == null) {
                activeCall = null
                break
            }
            // The partial temp file is kept, so the next attempt resumes. Attempts 1 and 2 wait
            // 500 ms, and the third failure is rethrown, so each downloadApk call makes at most
            // three attempts.
            try {
                currentCoroutineContext().ensureActive()
                attempts += 1
                if (attempts >= 3) throw failure
                Log.w("AppUpdate", "APK download attempt $attempts failed; resuming", failure)
                delay(500)
            } finally {
                // The call is cleared before the delay or the rethrow, so nothing cancels an
                // already finished call.
                activeCall = null
            }
        }

        if (temp.length() <= 0L) {
            throw IllegalStateException("Downloaded APK is empty")
        }
        if (!isValidApk(temp)) {
            // The invalid file is deleted so that a later download starts from zero instead of
            // resuming onto bad bytes.
            temp.delete()
            throw IllegalStateException("Downloaded file is not a valid APK")
        }
        // Any old target is deleted first so the rename can take its place.
        if (target.exists()) target.delete()
        if (!temp.renameTo(target)) {
            throw IllegalStateException("Unable to finalize downloaded APK")
        }
        target
    }

    private fun File.install(update: RemoteAppUpdate, onFailure: () -> Unit) {
        // The callback receives whether the installer was launched.
        installApk(appContext, this) { installerLaunched ->
            installerLaunched.onInstallResult(update, onFailure)
        }
    }

    private fun Boolean.onInstallResult(update: RemoteAppUpdate, onFailure: () -> Unit) {
        if (this) {
            // After the installer opens, a non-forced update is hidden for an hour so the prompt
            // does not return at once.
            if (!update.forceUpdate) update.snooze(System.currentTimeMillis())
            return
        }

        // Fall back to opening the download link in a browser.
        if (!openInBrowser(update, System.currentTimeMillis())) {
            // Marked Failed only when neither the installer nor the browser could be opened.
            status = DownloadState.Failed(
                update.versionCode,
                IllegalStateException("Unable to launch APK installer or browser"),
            )
            onFailure()
        }
    }

    private fun openInBrowser(update: RemoteAppUpdate, now: Long): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl)).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // An exception from startActivity, such as no activity to handle the link, yields false.
        // Snoozing happens only after a launch that succeeded.
        return runCatching {
            appContext.startActivity(intent)
            if (!update.forceUpdate) update.snooze(now)
        }.isSuccess
    }

    /**
     * Like snooze but for 86,400,000 ms, a full day. It does nothing when nothing is pending or
     * the update is forced.
     */
    fun snoozeForDay(now: Long = System.currentTimeMillis()) {
        val update = pendingUpdate ?: return
        if (update.forceUpdate) return
        prefs.edit()
            .putInt("snoozed_version_code", update.versionCode)
            .putLong("snoozed_until", now + 86_400_000L)
            .apply()
        pendingUpdate = null
    }

    fun hasAvailableUpdate(): Boolean = availableUpdate != null
}
