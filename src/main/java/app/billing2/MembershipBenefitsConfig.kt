/*
 * Holds membership benefit data for a standard and a professional tier, plus a ready-made DEFAULT.
 * Callers pick a tier with forTier and read its credits, task limits and two row lists: one of
 * detailed benefit rows and one of single-line offer rows. limitGap compares the two tiers'
 * monthly credits. The DEFAULT rows come from two private builders whose segments carry only a
 * localization key and a color, with empty text, so the words shown must come from resolving those
 * keys.
 */
package app.billing2

data class MembershipBenefitsConfig(
    val standard: MembershipTierBenefits,
    val professional: MembershipTierBenefits
) {
    /**
     * Extra monthly credits of professional over standard, floored at zero so a config where
     * standard has more gives 0 instead of a negative. With DEFAULT: 16000 - 3000 = 13000.
     */
    val limitGap: Long
        get() = (professional.monthlyCredits - standard.monthlyCredits).coerceAtLeast(0L)

    /**
     * Matching trims and ignores case, so " pro " or "Pro" returns professional; every other code,
     * including empty or unknown ones, falls back to standard rather than failing.
     */
    fun forTier(tierCode: String): MembershipTierBenefits {
        return if (tierCode.trim().uppercase() == "PRO") {
            professional
        } else {
            standard
        }
    }

    /**
     * DEFAULT is built once when the companion initializes, so both builders run at that point;
     * the tiers share all row ids and keys except the priority offer key.
     */
    companion object {
        /**
         * The tiers differ in their accents. Benefit rows use #85D3FF or #FFA366, and offer rows
         * take the tier's concurrentTasksAccentHex plus a tier-specific priority key.
         */
        val DEFAULT: MembershipBenefitsConfig = MembershipBenefitsConfig(
            standard = MembershipTierBenefits(
                monthlyCredits = 3000,
                estimatedSongs = 150,
                estimatedSongsAccentHex = "#FF6849",
                maxConcurrentTasks = 4,
                concurrentTasksAccentHex = "#FE6849",
                offerBenefits = buildOfferBenefits("#FE6849", "offer.priority.standard"),
                benefits = buildBenefitItems("#85D3FF")
            ),
            professional = MembershipTierBenefits(
                monthlyCredits = 16000,
                estimatedSongs = 850,
                estimatedSongsAccentHex = "#121212",
                maxConcurrentTasks = 6,
                concurrentTasksAccentHex = "#121212",
                offerBenefits = buildOfferBenefits("#121212", "offer.priority.professional"),
                benefits = buildBenefitItems("#FFA366")
            )
        )

        /**
         * Builds six detailed rows, each with a LOCAL icon named after its id. Highlighted
         * segments take accentHex and the rest use fixed #E8E8E8; priority and commercial have no
         * second line.
         */
        private fun buildBenefitItems(accentHex: String): List<MembershipBenefitItem> {
            fun item(
                id: String,
                iconName: String,
                firstLine: BenefitTextLine,
                secondLine: BenefitTextLine?
            ): MembershipBenefitItem {
                return MembershipBenefitItem(
                    id = id,
                    icon = MembershipBenefitIcon(BenefitIconType.LOCAL, iconName),
                    firstLine = firstLine,
                    secondLine = secondLine
                )
            }

            // Copies the segments into a list in the order given, which is the order they appear
            // within the line.
            fun line(vararg segments: MembershipBenefitTextSegment): BenefitTextLine {
                return BenefitTextLine(segments.toList())
            }

            // Text is left empty; the localization key stands for the wording and colorHex is the
            // only styling per segment.
            fun segment(localizationKey: String, colorHex: String): MembershipBenefitTextSegment {
                return MembershipBenefitTextSegment(
                    text = "",
                    colorHex = colorHex,
                    localizationKey = localizationKey
                )
            }

            // The audio row reuses the audio.prefix key on both lines and differs only in its mp3
            // and wav accent segments.
            return listOf(
                item(
                    id = "daily",
                    iconName = "membership_benefit_daily",
                    firstLine = line(
                        segment("daily.first.prefix", "#E8E8E8"),
                        segment("daily.first.accent", accentHex)
                    ),
                    secondLine = line(segment("daily.second", accentHex))
                ),
                item(
                    id = "concurrency",
                    iconName = "membership_benefit_concurrency",
                    firstLine = line(
                        segment("concurrency.prefix", "#E8E8E8"),
                        segment("concurrency.value", accentHex),
                        segment("concurrency.suffix", "#E8E8E8")
                    ),
                    secondLine = line(segment("concurrency.second", "#E8E8E8"))
                ),
                item(
                    id = "audio",
                    iconName = "membership_benefit_audio",
                    firstLine = line(
                        segment("audio.prefix", "#E8E8E8"),
                        segment("audio.mp3", accentHex)
                    ),
                    secondLine = line(
                        segment("audio.prefix", "#E8E8E8"),
                        segment("audio.wav", accentHex)
                    )
                ),
                item(
                    id = "priority",
                    iconName = "membership_benefit_priority",
                    firstLine = line(
                        segment("priority.accent", accentHex),
                        segment("priority.rest", "#E8E8E8")
                    ),
                    secondLine = null
                ),
                item(
                    id = "commercial",
                    iconName = "membership_benefit_commercial",
                    firstLine = line(
                        segment("commercial.prefix", "#E8E8E8"),
                        segment("commercial.accent", accentHex)
                    ),
                    secondLine = null
                ),
                item(
                    id = "early_access",
                    iconName = "membership_benefit_early_access",
                    firstLine = line(segment("early_access.first", accentHex)),
                    secondLine = line(segment("early_access.second", "#E8E8E8"))
                )
            )
        }

        /**
         * Builds seven single-line offer rows, splitting audio into separate mp3 and wav rows.
         * Every segment is white except the concurrency value.
         */
        private fun buildOfferBenefits(
            accentHex: String,
            priorityLocalizationKey: String
        ): List<MembershipOfferBenefitItem> {
            val white = "#FFFFFF"

            // Same shape as the segment helper in buildBenefitItems: empty text, a key and a
            // color.
            fun segment(localizationKey: String, colorHex: String): MembershipBenefitTextSegment {
                return MembershipBenefitTextSegment(
                    text = "",
                    colorHex = colorHex,
                    localizationKey = localizationKey
                )
            }

            fun line(vararg segments: MembershipBenefitTextSegment): BenefitTextLine {
                return BenefitTextLine(segments.toList())
            }

            // Spreads the segments into line, so each offer row holds exactly one BenefitTextLine.
            fun item(id: String, vararg segments: MembershipBenefitTextSegment): MembershipOfferBenefitItem {
                return MembershipOfferBenefitItem(id = id, line = line(*segments))
            }

            // For the DEFAULT standard tier this yields a #FE6849 concurrency value and a priority
            // row keyed offer.priority.standard.
            return listOf(
                item("daily", segment("offer.daily", white)),
                item(
                    "concurrency",
                    segment("offer.concurrency.prefix", white),
                    segment("offer.concurrency.value", accentHex),
                    segment("offer.concurrency.suffix", white)
                ),
                item("mp3", segment("offer.mp3", white)),
                item("wav", segment("offer.wav", white)),
                item("priority", segment(priorityLocalizationKey, white)),
                item("commercial", segment("offer.commercial", white)),
                item("early_access", segment("offer.early_access", white))
            )
        }
    }
}
