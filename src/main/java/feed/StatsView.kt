/*
 * Serializable song counters: play, like and comment counts default to zero, while share, remix
 * and reuse counts default to null.
 */
package feed

import kotlinx.serialization.Serializable

@Serializable
data class StatsView(
  val playCount: Int = 0,
  val likeCount: Int = 0,
  val commentCount: Int = 0,
  val shareCount: Int? = null,
  val remixCount: Int? = null,
  val reuseCount: Int? = null,
)
