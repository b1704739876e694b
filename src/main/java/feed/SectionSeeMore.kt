/*
 * Plain see-more setting: an enabled flag and a target string.
 */
package feed

data class SectionSeeMore(val enabled: Boolean, val target: String)
