/*
 * Turns an optional JSON string into membership benefit settings for the standard and professional
 * tiers, falling back to the built-in defaults whenever the input cannot be used. The private Wire
 * classes mirror the JSON shape, and each one checks its own fields through isValid. The top-level
 * config asks every tier to validate, each tier asks its benefit items, and each item asks its
 * text lines and segments. Conversion through toTier and the to* mappers only happens after the
 * whole tree has passed validation. The mappers rely on that order when they call requireNotNull.
 */
package app.billing2

import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

internal class MembershipBenefitsConfigParser {
    /**
     * Acceptance is all or nothing: a single bad field anywhere makes the whole result the default
     * config, never a partial merge.
     */
    fun parseConfig(rawJson: String?): MembershipBenefitsConfig {
        if (rawJson.isNullOrBlank()) return MembershipBenefitsConfig.DEFAULT
        // Malformed JSON or a type mismatch throws inside decodeFromString, and runCatching turns
        // that into null and then into defaults.
        val parsed = runCatching { json.decodeFromString<WireConfig>(rawJson) }.getOrNull()
            ?: return MembershipBenefitsConfig.DEFAULT
        // A missing schemaVersion deserializes as 0, so a document must state version 1 explicitly
        // to be used.
        if (parsed.schemaVersion != 1 || !parsed.isValid) {
            return MembershipBenefitsConfig.DEFAULT
        }

        // Each tier present in the JSON overlays its own defaults field by field, and an absent
        // tier keeps its defaults entirely.
        val defaults = MembershipBenefitsConfig.DEFAULT
        return MembershipBenefitsConfig(
            standard = parsed.standard?.toTier(defaults.standard) ?: defaults.standard,
            professional = parsed.professional?.toTier(defaults.professional) ?: defaults.professional,
        )
    }

    @Serializable
    private data class WireConfig(
        val schemaVersion: Int = 0,
        val standard: WireTier? = null,
        val professional: WireTier? = null,
    ) {
        /**
         * Absent tiers are skipped, so {"schemaVersion":1} with no tiers is valid and yields the
         * defaults.
         */
        val isValid: Boolean get() = listOfNotNull(standard, professional).all { it.isValid }
    }

    @Serializable
    private data class WireTier(
        val monthlyCredits: Long? = null,
        val estimatedSongs: Int? = null,
        val estimatedSongsAccentHex: String? = null,
        val maxConcurrentTasks: Int? = null,
        val concurrentTasksAccentHex: String? = null,
        val priorityLabel: String? = null,
        val annualDiscountBadgeVisible: Boolean? = null,
        val annualDiscountBadgeLabel: String? = null,
        val offerBenefits: List<WireOfferBenefit>? = null,
        val benefits: List<WireBenefit>? = null,
    ) {
        /**
         * Null fields always pass because toTier fills them from defaults. Only values that are
         * actually supplied are range-checked.
         */
        val isValid: Boolean get() {
            // The allowed range is 0 through 10,000,000 inclusive. For example, 10000001 is
            // rejected.
            if (monthlyCredits != null && (monthlyCredits < 0L || monthlyCredits >= 10_000_001L)) return false
            if (estimatedSongs != null && (estimatedSongs < 0 || estimatedSongs >= 1_000_001)) return false
            if (estimatedSongsAccentHex != null && !hexColorRegex.matches(estimatedSongsAccentHex)) return false
            // Allows 1 through 100 tasks, so a value of 0 is rejected even though credits may be
            // 0.
            if (maxConcurrentTasks != null && (maxConcurrentTasks < 1 || maxConcurrentTasks >= 101)) return false
            if (concurrentTasksAccentHex != null && !hexColorRegex.matches(concurrentTasksAccentHex)) return false
            if (priorityLabel != null && priorityLabel.length > 80) return false
            // The label, before trimming, must contain a non-whitespace character and be at most
            // 80 characters long.
            if (annualDiscountBadgeLabel != null && (annualDiscountBadgeLabel.isBlank() || annualDiscountBadgeLabel.length > 80)) return false
            // An offer list may be empty but may hold at most 12 items.
            offerBenefits?.let { benefits ->
                if (benefits.size > 12) return false
                // Ids are compared after trimming. For example, "boost" and " boost " count as
                // duplicates and fail the tier.
                if (benefits.map { it.trimmedId }.distinct().size != benefits.size) return false
                if (!benefits.all { it.isValid }) return false
            }
            // Unlike offerBenefits, a benefits list that is present must hold 1 to 12 items. This
            // block returns directly because it is the last check.
            benefits?.let { items ->
                if (items.isEmpty() || items.size > 12) return false
                if (items.map { it.trimmedId }.distinct().size != items.size) return false
                return items.all { it.isValid }
            }
            return true
        }

        /**
         * Hex colours are uppercased, so "#1a2b3c" becomes "#1A2B3C". priorityLabel is trimmed and
         * becomes null when empty, without falling back to defaults.
         */
        fun toTier(defaults: MembershipTierBenefits): MembershipTierBenefits {
            return MembershipTierBenefits(
                monthlyCredits = monthlyCredits ?: defaults.monthlyCredits,
                estimatedSongs = estimatedSongs ?: defaults.estimatedSongs,
                estimatedSongsAccentHex = estimatedSongsAccentHex?.uppercase(Locale.ROOT)
                    ?: defaults.estimatedSongsAccentHex,
                maxConcurrentTasks = maxConcurrentTasks ?: defaults.maxConcurrentTasks,
                concurrentTasksAccentHex = concurrentTasksAccentHex?.uppercase(Locale.ROOT)
                    ?: defaults.concurrentTasksAccentHex,
                priorityLabel = if (priorityLabel == null) defaults.priorityLabel else priorityLabel.trim().takeIf { it.isNotEmpty() },
                offerBenefits = offerBenefits?.map { it.toOfferBenefit() } ?: defaults.offerBenefits,
                benefits = benefits?.map { it.toBenefit() } ?: defaults.benefits,
                annualDiscountBadgeVisible = annualDiscountBadgeVisible ?: defaults.annualDiscountBadgeVisible,
                annualDiscountBadgeLabel = annualDiscountBadgeLabel?.trim() ?: defaults.annualDiscountBadgeLabel,
            )
        }
    }

    @Serializable
    private data class WireOfferBenefit(
        val id: String = "",
        val line: WireBenefitTextLine? = null,
    ) {
        val trimmedId: String get() = id.trim()
        /**
         * A missing line makes the item invalid, which lets toOfferBenefit assume it is non-null.
         */
        val isValid: Boolean get() = trimmedId.matches(snakeKeyRegex) && line?.isValid == true

        fun toOfferBenefit(): MembershipOfferBenefitItem {
            return MembershipOfferBenefitItem(
                id = trimmedId,
                line = requireNotNull(line).toTextLine(),
            )
        }
    }

    @Serializable
    private data class WireBenefit(
        val id: String = "",
        val icon: WireBenefitIcon? = null,
        val firstLine: WireBenefitTextLine? = null,
        val secondLine: WireBenefitTextLine? = null,
    ) {
        val trimmedId: String get() = id.trim()
        /**
         * An id must match snake case after trimming, and both an icon and a first line are
         * required. The second line is optional but must be valid if present.
         */
        val isValid: Boolean get() {
            if (!trimmedId.matches(snakeKeyRegex)) return false
            if (icon?.isValid != true) return false
            if (firstLine?.isValid != true) return false
            if (secondLine != null && !secondLine.isValid) return false
            return true
        }

        /**
         * The requireNotNull calls hold only because parseConfig converts after isValid has
         * accepted this item.
         */
        fun toBenefit(): MembershipBenefitItem {
            return MembershipBenefitItem(
                id = trimmedId,
                icon = requireNotNull(icon).toIcon(),
                firstLine = requireNotNull(firstLine).toTextLine(),
                secondLine = secondLine?.toTextLine(),
            )
        }
    }

    @Serializable
    private data class WireBenefitIcon(
        val type: String = "",
        val value: String = "",
    ) {
        private val normalizedType: String get() = type.trim().uppercase(Locale.ROOT)
        private val trimmedValue: String get() = value.trim()

        /**
         * The type is matched case-insensitively after trimming, so " remote " counts as REMOTE.
         * Any other type fails validation.
         */
        val isValid: Boolean get() {
            return when (normalizedType) {
                "LOCAL" -> trimmedValue.matches(identifierRegex)
                "REMOTE" -> trimmedValue.length <= 2048 && trimmedValue.matches(httpsUrlRegex)
                else -> false
            }
        }

        /**
         * After isValid passes, valueOf only ever receives "LOCAL" or "REMOTE".
         */
        fun toIcon(): MembershipBenefitIcon {
            return MembershipBenefitIcon(
                type = BenefitIconType.valueOf(normalizedType),
                value = trimmedValue,
            )
        }
    }

    @Serializable
    private data class WireBenefitTextLine(
        val text: String? = null,
        val colorHex: String? = null,
        val localizationKey: String? = null,
        val segments: List<WireBenefitTextSegment>? = null,
    ) {
        /**
         * A line has two forms: the legacy text, colorHex and localizationKey fields, or a
         * segments list.
         */
        val isValid: Boolean get() {
            // Exactly one of the single-segment fields or the segment list must be present.
            val hasLegacyFields = text != null || colorHex != null || localizationKey != null
            val hasSegments = segments != null
            // This rejects both forms together and neither form. For example,
            // {"text":"Hi","segments":[…]} and {} both fail.
            if (hasLegacyFields == hasSegments) return false
            if (segments != null) {
                if (segments.isEmpty() || segments.size > 8) return false
                return segments.all { it.isValid }
            }
            // The legacy fields are validated by reusing the segment rules. A missing colorHex
            // becomes "" and fails the hex regex.
            return WireBenefitTextSegment(
                text = text ?: "",
                colorHex = colorHex ?: "",
                localizationKey = localizationKey,
            ).isValid
        }

        /**
         * Legacy fields are wrapped as a single-segment list, so consumers see only segments.
         */
        fun toTextLine(): BenefitTextLine {
            return BenefitTextLine(
                segments = segments?.map { it.toSegment() } ?: listOf(
                    WireBenefitTextSegment(
                        text = text.orEmpty().trim(),
                        colorHex = colorHex.orEmpty(),
                        localizationKey = localizationKey,
                    ).toSegment(),
                ),
            )
        }
    }

    @Serializable
    private data class WireBenefitTextSegment(
        val text: String = "",
        val colorHex: String = "",
        val localizationKey: String? = null,
    ) {
        /**
         * Text may be at most 80 characters, with no line breaks and not only whitespace. The
         * colour must be #RRGGBB.
         */
        val isValid: Boolean get() {
            if (text.isBlank() || text.length > 80) return false
            if (text.contains('\n') || text.contains('\r')) return false
            if (!colorHex.matches(hexColorRegex)) return false
            // A null key passes. A key that is present must match the dotted-key pattern after
            // trimming.
            return localizationKey?.trim()?.matches(dottedKeyRegex) ?: true
        }

        fun toSegment(): MembershipBenefitTextSegment {
            return MembershipBenefitTextSegment(
                text = text,
                colorHex = colorHex.uppercase(Locale.ROOT),
                localizationKey = localizationKey?.trim(),
            )
        }
    }

    private companion object {
        /**
         * Only the six-digit form with a leading # is accepted, not #RGB or a form with alpha.
         */
        private val hexColorRegex = Regex("^#[0-9A-Fa-f]{6}$")
        /**
         * Starts with a lowercase letter, with at most 40 characters in total.
         */
        private val snakeKeyRegex = Regex("^[a-z][a-z0-9_]{0,39}$")
        private val dottedKeyRegex = Regex("^[a-z][a-z0-9_.-]{0,119}$")
        private val identifierRegex = Regex("^[A-Za-z][A-Za-z0-9_]{0,79}$")
        /**
         * This checks only the https prefix and the absence of whitespace. Length is limited
         * separately to 2048.
         */
        private val httpsUrlRegex = Regex("^https://\\S+$")
        /**
         * Unknown keys are ignored so extra fields still parse. Non-lenient mode rejects
         * non-standard JSON such as unquoted strings.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = false
        }
    }
}
