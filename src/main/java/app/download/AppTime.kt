package app.download

import app.share.result.AppError
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Short texts for settings logs and toasts: error summaries and the membership date. */
internal object AppTime {
    /** The error's kind and message for a log line, e.g. "NetworkError:timeout". */
    fun errorSummary(error: AppError): String = "${error::class.simpleName}:${error.message}"

    /** The exception's class and message for a log line, e.g. "IOException:offline". */
    fun throwableSummary(t: Throwable): String = "${t::class.java.simpleName}:${t.message.orEmpty()}"

    /** A date in the membership screens' format, e.g. 2026.3.1. */
    fun formatDate(epochMillis: Long): String =
        SimpleDateFormat("yyyy.M.d", Locale.getDefault()).format(Date(epochMillis))
}
