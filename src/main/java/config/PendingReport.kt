package config

/** A safeguard analytics event kept until the reporter may send it. */
data class PendingReport(
    val name: String,
    val properties: Map<String, String>,
)
