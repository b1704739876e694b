package app.billing2

object ChannelCodes {
    // Trims and upper-cases the code, maps App Store aliases to "APPLE" and rejects malformed codes.
    fun normalize(channel: String?): String {
        val normalized = channel?.trim()?.uppercase().orEmpty()
        // Aliasing runs after trim and upper-case, so " app_store " also becomes APPLE.
        val aliased = if (normalized == "APPLE_IAP" || normalized == "APP_STORE") {
            "APPLE"
        } else {
            normalized
        }
        // Empty, digit-first or punctuated codes, such as "app-store", come back as an empty
        // string.
        return if (aliased.matches(CHANNEL_CODE_PATTERN)) {
            aliased
        } else {
            ""
        }
    }

    private val CHANNEL_CODE_PATTERN = Regex("[A-Z][A-Z0-9_]*")
}
