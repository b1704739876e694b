/*
 * Models a download as one of four states, and every non-idle state carries the version code it
 * concerns.
 */
package app.update

import java.io.File

sealed interface DownloadState {
    data object Idle : DownloadState
    data class Downloading(val versionCode: Int, val progressPercent: Int?) : DownloadState
    data class Downloaded(val versionCode: Int, val file: File) : DownloadState
    data class Failed(val versionCode: Int, val cause: Throwable) : DownloadState
}
