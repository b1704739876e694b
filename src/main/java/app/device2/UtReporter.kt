/*
 * Adapts c_2 so that each PrivacyDoubleList report message goes to the injected sender, gated by
 * the consent check, with every stage logged through logger.
 */
package app.device2

import com.alibaba.mobsec.privacydoublelist.d.c_2

internal class UtReporter(
    private val isReportingAllowed: () -> Boolean,
    private val sender: (String) -> Unit,
    private val logger: (String) -> Unit,
) : c_2() {
    override fun a(message: String?) {
        // Checked for each message, so reports that arrive before reporting is allowed are
        // dropped, not queued.
        if (!isReportingAllowed()) return
        if (message.isNullOrBlank()) {
            logSafely("stage=pdl_report_empty")
            return
        }
        logSafely("stage=pdl_report payloadChars=${message.length}")
        runCatching {
            sender(message)
            logSafely("stage=ut_send_returned eventId=19999 page=Page_PrivacyCompliance")
        }.onFailure { error ->
            logSafely(
                "stage=ut_send_failed error=${error::class.java.simpleName}",
            )
        }
    }

    private fun logSafely(message: String) {
        // Exceptions thrown by logger are discarded, so logging cannot break a send or escape from
        // a.
        runCatching { logger(message) }
    }
}
