package app.billing2

// Builds the membership contact config; a group URL that is not a usable https link
// falls back to the default group link.
internal class ContactConfigFactory {
    fun buildContactConfig(
        qrCodeImageUrl: String?,
        groupUrl: String?,
    ): MembershipContactConfig {
        // A missing, blank or non-https group URL is replaced by the fixed default link.
        val resolvedGroup = sanitizeUrl(groupUrl) ?: "https://work.weixin.qq.com/gm/YOUR_GROUP_ID"
        return MembershipContactConfig(
            qrCodeImageUrl = sanitizeUrl(qrCodeImageUrl),
            groupUrl = resolvedGroup,
        )
    }

    /**
     * Trims the URL and keeps it only if it is https with something after the scheme.
     */
    private fun sanitizeUrl(url: String?): String? {
        val normalized = url?.trim()
        return normalized?.takeIf { it.startsWith("https://") && it.length > "https://".length }
    }
}
