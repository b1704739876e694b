package com.fenridor.music.android.feature.player.music

import app.playback2.CachePolicy

/**
 * Resolves a requested playback position against persistent and streamed cache state.
 */
object CachePolicyResolver {
	/**
	 * Produces the seekable cache window of a growing stream.
	 *
	 * The lookahead is cut from the buffered end, so the window stops short of
	 * the newest data.
	 */
	fun cacheRange(
		cachePolicy: CachePolicy,
		isPlaying: Boolean,
		isLoading: Boolean,
		hasCache: Boolean,
		isSeeking: Boolean,
		duration: Long?,
		position: Long,
		bufferedEnd: Long,
		lookaheadMs: Long,
	): LongRange? {
		// Unknown, zero or negative duration yields no range.
		val knownDuration = duration?.takeIf { value -> value > 0L } ?: return null
		if (
			cachePolicy != CachePolicy.TransientGrowingStream ||
			!isPlaying ||
			isLoading ||
			!hasCache ||
			isSeeking
		) {
			return null
		}

		val rangeStart =
			position.coerceIn(
				minimumValue = 0L,
				maximumValue = knownDuration,
			)
		// E.g. duration 180_000, position 60_000, bufferedEnd 90_000 and lookahead 250 give
		// 60_000..89_750.
		val rangeEnd =
			(bufferedEnd.coerceIn(rangeStart, knownDuration) - lookaheadMs.coerceAtLeast(0L))
				.coerceAtLeast(0L)
				.coerceAtMost(knownDuration)
		// Null unless the end passes the start, e.g. bufferedEnd 60_200 with the values above
		// gives 59_950 and no range.
		return rangeStart.takeIf { start -> rangeEnd > start }?.let { start -> start..rangeEnd }
	}

	/**
	 * Chooses whether a position may be delegated immediately, deferred, or needs
	 * to be clamped into the cached range.
	 */
	fun decide(
		cachePolicy: CachePolicy,
		position: Long,
		cachedRange: LongRange?,
		isSeeking: Boolean,
	): CacheDecision {
		val requested = position.coerceAtLeast(0L)
		// Persistent items are never checked against a range, only kept non-negative.
		if (cachePolicy == CachePolicy.Persistent) return CacheDecision.CachedPosition(requested)

		val range = cachedRange?.takeIf { value -> !value.isEmpty() }
		return when {
			range != null && requested in range -> {
				CacheDecision.CachedPosition(requested)
			}

			isSeeking -> {
				CacheDecision.DeferredPosition(requested)
			}

			// Outside the range when not seeking the target is clamped, e.g. 120_000 into
			// 60_000..89_750 gives 89_750.
			range != null -> {
				CacheDecision.CachedPosition(requested.coerceIn(range.first, range.last))
			}

			else -> {
				CacheDecision.NoCache
			}
		}
	}

	fun isPersistent(cachePolicy: CachePolicy): Boolean = cachePolicy == CachePolicy.Persistent
}
