/*
 * Holds the three home sections, each with its resource ids and a background and accent colour,
 * and turns a key and title pair into one of them. Both strings are lowercased and stripped to
 * letters and digits first. The title must then equal a section name exactly, while the key may
 * only end with one. A result of null means that neither string matched.
 */
package app.design

import androidx.compose.ui.graphics.Color
import app.resources.DrawableIds
import app.resources.ResourceIds

enum class HomeSection(
    val titleRes: Int,
    val subtitleRes: Int,
    val iconRes: Int,
    val contentDescRes: Int,
    val backgroundColor: Color,
    val accentColor: Color
) {
    Trending(
        titleRes = DrawableIds.trendingTitle,
        subtitleRes = DrawableIds.trendingSubtitle,
        iconRes = ResourceIds.trendingIcon,
        contentDescRes = ResourceIds.trendingContentDesc,
        backgroundColor = Color(0xFF634792),
        accentColor = Color(0xFF35285A)
    ),
    NewSongs(
        titleRes = DrawableIds.newSongsTitle,
        subtitleRes = DrawableIds.newSongsSubtitle,
        iconRes = ResourceIds.newSongsIcon,
        contentDescRes = ResourceIds.newSongsContentDesc,
        backgroundColor = Color(0xFFA93D07),
        accentColor = Color(0xFF5B1E00)
    ),
    ForYou(
        titleRes = DrawableIds.forYouTitle,
        subtitleRes = DrawableIds.forYouSubtitle,
        iconRes = ResourceIds.forYouIcon,
        contentDescRes = ResourceIds.forYouContentDesc,
        backgroundColor = Color(0xFF0F70CD),
        accentColor = Color(0xFF0A3766)
    );

    companion object {
        // Matches the title exactly first, then falls back to a loose (suffix) match on the key.
        fun resolve(key: String?, title: String): HomeSection? {
            // For example, a title of "For You!" becomes "foryou" and matches ForYou exactly.
            val normalizedTitle = title.sanitizeForComparison()
            val primary =
                matchSection(
                    normalized = normalizedTitle,
                    exactOnly = true
                )

            // A null key becomes an empty string, which matches no candidate, so the result is
            // null. A key of "home_new_songs" becomes "homenewsongs" and matches NewSongs by its
            // suffix.
            return primary ?: matchSection(
                normalized = (key ?: "").sanitizeForComparison(),
                exactOnly = false
            )
        }

        private fun matchSection(normalized: String, exactOnly: Boolean): HomeSection? = when {
            normalized.matches("trending", exactOnly) -> Trending
            // In loose mode any key ending in "new", such as "whatsnew", also maps to NewSongs.
            // Trending is checked first, so a key ending in "trending" never reaches this branch.
            normalized.matches("newsongs", exactOnly) || (!exactOnly && normalized.matches("new", exactOnly)) -> NewSongs
            normalized.matches("foryou", exactOnly) -> ForYou
            else -> null
        }

        /**
         * When exactOnly is false, a suffix match is enough.
         */
        private fun String.matches(candidate: String, exactOnly: Boolean): Boolean =
            this == candidate || (!exactOnly && endsWith(candidate))

        /**
         * Stripping spaces and punctuation lets "New Songs" and "new-songs" both become
         * "newsongs".
         */
        private fun String.sanitizeForComparison(): String =
            lowercase().filter { it.isLetterOrDigit() }
    }
}
