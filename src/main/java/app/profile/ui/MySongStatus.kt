package app.profile.ui

import app.profile.MySong
import app.profile.StatusParser
import music.create.GenerationSongStatus

/** True when the song's generation ended in failure. */
internal val MySong.isFailed: Boolean
    get() = StatusParser.parseStatus(status) == GenerationSongStatus.Failed
