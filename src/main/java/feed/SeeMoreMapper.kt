package feed

/** Maps the wire [SeeMoreView] to the section's [SectionSeeMore]. */
object SeeMoreMapper {
    /** A missing entry is disabled with target "NONE", the same as an empty [SeeMoreView]. */
    fun toSectionSeeMore(view: SeeMoreView?): SectionSeeMore {
        val source = view ?: SeeMoreView()
        return SectionSeeMore(enabled = source.enabled, target = source.target)
    }
}
