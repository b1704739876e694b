/*
 * Turns each player command into a PlayerAction and passes it to the controller's handleIntent,
 * exposing the controller's state and event streams unchanged. Every method builds exactly one
 * action and hands it over. Any queue change or playback effect happens in the controller, so
 * callers see results through queueState and playerState rather than return values. Several
 * methods build the same action type with different argument sets, letting callers leave out a
 * source key, start position or queue policy.
 */
package app.playback2

/**
 * Actions that forward into the playback view model.
 */
class PlayerActions(
    private val viewModel: PlaybackController
) {
    /**
     * queueState is backed by stateFlow and playerState by events.
     */
    val queueState = viewModel.stateFlow
    val playerState = viewModel.events

    fun abortTransientTrack(trackId: String) { viewModel.handleIntent(PlayerAction.AbortTransientTrack(trackId))
    }

    fun addTracks(tracks: List<PlaybackTrack>) { viewModel.handleIntent(PlayerAction.AddToQueue(tracks))
    }

    fun cyclePlayMode() { viewModel.handleIntent(PlayerAction.CyclePlayMode)
    }

    fun jumpToEntry(entryUid: Long) { viewModel.handleIntent(PlayerAction.JumpToEntry(entryUid))
    }

    fun next() { viewModel.handleIntent(PlayerAction.Next)
    }

    fun pause() { viewModel.handleIntent(PlayerAction.Pause)
    }

    fun play() { viewModel.handleIntent(PlayerAction.Play)
    }

    fun playNext(tracks: List<PlaybackTrack>) { viewModel.handleIntent(PlayerAction.PlayNext(tracks))
    }

    /**
     * Builds PlayQueue with only tracks and start index, so no source key or restart flag is
     * given.
     */
    fun playFrom(tracks: List<PlaybackTrack>, startIndex: Int) { viewModel.handleIntent(PlayerAction.PlayQueue(tracks, startIndex))
    }

    /**
     * Unlike the playFrom variants, this builds PlayQueueAtPosition, which also carries a start
     * position.
     */
    fun playWithOptions(tracks: List<PlaybackTrack>, startIndex: Int, positionMs: Long, sourceKey: String, queuePolicy: PlaybackQueuePolicy) { viewModel.handleIntent(PlayerAction.PlayQueueAtPosition(
            tracks = tracks,
            startIndex = startIndex,
            positionMs = positionMs,
            sourceKey = sourceKey,
            queuePolicy = queuePolicy
        )
    )
    }

    /**
     * Arguments are passed by position, so their order must match the PlayQueue parameters.
     */
    fun playFromSource(tracks: List<PlaybackTrack>, startIndex: Int, sourceKey: String, restartIfActive: Boolean) { viewModel.handleIntent(PlayerAction.PlayQueue(
            tracks,
            startIndex,
            sourceKey,
            restartIfActive
        )
    )
    }

    fun playFromSourceWithPolicy(
        tracks: List<PlaybackTrack>,
        startIndex: Int,
        sourceKey: String,
        restartIfActive: Boolean,
        queuePolicy: PlaybackQueuePolicy
    ) { viewModel.handleIntent(PlayerAction.PlayQueue(
            tracks = tracks,
            startIndex = startIndex,
            sourceKey = sourceKey,
            restartIfActive = restartIfActive,
            queuePolicy = queuePolicy
        )
    )
    }

    fun previous() { viewModel.handleIntent(PlayerAction.Previous)
    }

    fun promoteTrack(track: PlaybackTrack) { viewModel.handleIntent(PlayerAction.PromoteTrack(track))
    }

    /**
     * Removes by track id, not by the queue entry uid that jumpToEntry takes.
     */
    fun removeTrack(trackId: String) { viewModel.handleIntent(PlayerAction.RemoveTrack(trackId))
    }

    /**
     * Builds RestoreQueue rather than PlayQueue, passing the saved index and position without a
     * source key.
     */
    fun resumeQueue(tracks: List<PlaybackTrack>, startIndex: Int, positionMs: Long) { viewModel.handleIntent(PlayerAction.RestoreQueue(tracks, startIndex, positionMs))
    }

    fun resumeQueueWithSource(
        tracks: List<PlaybackTrack>,
        startIndex: Int,
        positionMs: Long,
        sourceKey: String,
        queuePolicy: PlaybackQueuePolicy
    ) { viewModel.handleIntent(PlayerAction.RestoreQueue(
            tracks = tracks,
            startIndex = startIndex,
            positionMs = positionMs,
            sourceKey = sourceKey,
            queuePolicy = queuePolicy
        )
    )
    }

    /**
     * Position is in milliseconds, as in the other position arguments here.
     */
    fun seekTo(positionMs: Long) { viewModel.handleIntent(PlayerAction.SeekTo(positionMs))
    }

    fun setShuffle(enabled: Boolean) { viewModel.handleIntent(PlayerAction.SetShuffle(enabled))
    }

    fun stop() { viewModel.handleIntent(PlayerAction.Stop)
    }

    fun togglePlayPause() { viewModel.handleIntent(PlayerAction.TogglePlayPause)
    }
}
