package com.fenridor.music.android.feature.player.music

/**
 * What CachePolicyResolver.decide makes of a requested position: seek there now, hold it until the
 * pending seek or final track settles, or drop it because nothing is cached.
 */
sealed interface CacheDecision {
    data class CachedPosition(val position: Long) : CacheDecision
    data class DeferredPosition(val position: Long) : CacheDecision
    data object NoCache : CacheDecision
}
