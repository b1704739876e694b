package app.explore

internal object ContentIds {
    /**
     * Returns [saved] only when [preferred] is set, [isFeature] holds and
     * [saved] is among [availableContentIds]; otherwise null.
     */
    fun pickAvailableContentId(
        preferred: String?,
        saved: String?,
        availableContentIds: Collection<String>,
        isFeature: Boolean,
    ): String? =
        if (preferred != null && isFeature && saved != null && saved in availableContentIds) saved else null

    /**
     * Returns value only when it is non-blank and equal to supportedId. A null supportedId never
     * matches.
     */
    fun matchingContentId(value: String?, supportedId: String?): String? =
        value?.takeIf { it.isNotBlank() && it == supportedId }
}
