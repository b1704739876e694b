/*
 * Fills the song creation composer from an existing song, a user's own work or a template, through
 * recreate and reference entry points. Reference requests fill state at once through showOriginal,
 * while recreate requests launch a coroutine that loads a recipe or cached template, maps it to a
 * composer prefill and applies it through awaitAndRun and populateState. The generation counter,
 * bumped by nextGeneration and cancel, lets a coroutine drop its result once a newer request or
 * cancel has arrived. The pending-save flag set by nextGeneration makes new recreate requests fail
 * until clearFlags runs.
 */
package app.generation

import app.AppServices
import app.analytics.PageTracker
import app.analytics2.AnalyticsEvents
import app.analytics2.PageContextHolder
import app.analytics2.TelemetryHub
import app.home2.Song
import app.profile.MySong
import app.resources.ResourceIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import music.create.RecreateComposerPrefill
import music.create.RecreateRecipe
import music.create.RecreateReference
import music.create.ReferenceAudio
import music.create.TemplateMapper
import music.create.toComposerPrefill

class SongCreationController(
    private val scope: CoroutineScope,
    private val state: GenerationStore,
    private val composer: DraftComposer,
    private val host: ScreenView,
) {

    // Bumped on every new request or cancel so that stale coroutine results are dropped.
    private var generation = 0
    /**
     * Returns the new counter value for the launched coroutine to compare against later; setting
     * isPendingSave here is what makes overlapping recreate calls show the unavailable message.
     */
    private fun nextGeneration(showPanel: Boolean): Int {
        generation += 1
        state.isPendingSave = true
        state.isPendingDelete = showPanel
        return generation
    }

    /**
     * Besides failing every in-flight generation check, this clears the pending flags so the next
     * recreate request is accepted again.
     */
    fun cancel() {
        generation += 1
        clearFlags()
    }

    /**
     * Builds a recipe locally, so recreateSong never fetches one from the user session and passes
     * showPanel false to nextGeneration.
     */
    fun recreateFromWork(work: MySong) {
        if (!host.isEnabled) return
        // buildSongInfo is tried first; the fallback fills in defaults, e.g. instrumental null
        // with lyrics "la la" gives customMode true, while instrumental true gives false.
        val recipe = buildSongInfo(work) ?: RecreateRecipe(
            prompt = work.prompt.orEmpty(),
            lyrics = work.lyrics.orEmpty(),
            instrumental = SongContentUtils.isTrue(work.instrumental),
            customMode = work.customMode ?: (!SongContentUtils.isTrue(work.instrumental) && !work.lyrics.isNullOrBlank()),
            references = (work.refAudios ?: emptyList()).filterIsInstance<ReferenceAudio>().map { ref ->
                RecreateReference(
                    ref = ref.ref,
                    title = ref.title ?: "",
                    coverUrl = ref.coverUrl,
                    audioUrl = ref.audioUrl,
                    durationMs = ref.durationMs,
                    mediaId = ref.mediaId,
                    songId = ref.songId,
                )
            },
        )
        recreateSong(song = work.toSong(), showPanel = false, provenance = ContentVisibility.OwnedPrivate, recipe = recipe)
    }

    /**
     * Passes no recipe, so recreateSong loads the recipe from the user session by song id.
     */
    fun recreateFromWorkPlain(work: MySong) {
        if (!host.isEnabled) return
        recreateSong(song = work.toSong(), showPanel = false, provenance = ContentVisibility.OwnedPrivate)
    }

    /**
     * Uses the host's current visibility as the provenance.
     */
    fun referenceSong(song: Song) {
        referenceSongFrom(song, host.visibility)
    }

    fun referenceSongFrom(song: Song, provenance: ContentVisibility) {
        // A null or blank song id returns silently, with no message and no event.
        val originSongId = song.songId?.takeIf { it.isNotBlank() } ?: return
        // Only owned private songs require the host to be enabled; other provenances go ahead
        // regardless.
        if (provenance == ContentVisibility.OwnedPrivate && !host.isEnabled) return
        PageTracker.sendSongEvent(
            songId = originSongId,
            action = "reference",
            fallbackSurface = if (provenance == ContentVisibility.OwnedPrivate) "me" else "player",
        )
        // Applies immediately, with no coroutine and no generation check.
        showOriginal(
            title = host.formatString(ResourceIds.reference_song_title, song.title, song.artist),
            coverUrl = song.coverUrl,
            songId = originSongId,
            provenance = provenance,
        )
    }

    /**
     * Here showPanel only decides whether populateState shows the host; the pending-delete flag is
     * driven by whether a recipe still has to be fetched.
     */
    fun recreateSong(
        song: Song,
        showPanel: Boolean,
        provenance: ContentVisibility = ContentVisibility.PublicContent,
        recipe: RecreateRecipe? = null,
    ) {
        if (!host.isEnabled) return
        val songId = song.songId
        // A request still pending from an earlier call is rejected the same way as a missing id.
        if (songId.isNullOrBlank() || state.isPendingSave) {
            host.showMessage(host.formatString(ResourceIds.recreate_unavailable))
            return
        }
        PageTracker.sendSongEvent(
            songId = songId,
            action = "recreate",
            fallbackSurface = if (provenance == ContentVisibility.OwnedPrivate) "me" else "player",
        )
        // Set before launching so populateState can copy it and keep any other context fields.
        state.audioSource = PageContextHolder.buildCreateContext(songId, null)
        val generation = nextGeneration(showPanel = recipe == null)
        scope.launch {
            // After this lookup the counter is compared again, so a cancel or newer request during
            // the fetch discards the result.
            val resolvedRecipe = recipe ?: AppServices.userSession.getSongRecipe(songId)
            if (generation != this@SongCreationController.generation) return@launch
            // Flags must be cleared on failure, otherwise every later recreate call would be
            // rejected as pending.
            if (resolvedRecipe == null) {
                clearFlags()
                host.showMessage(host.formatString(ResourceIds.recreate_unavailable))
                return@launch
            }
            // A blank or whitespace-only id becomes null, e.g. "  " skips the template lookup
            // entirely.
            val templateBizId = resolvedRecipe.templateBizId?.trim()?.takeIf { it.isNotEmpty() }
            val template = templateBizId?.let { AppServices.creationSettings.getCached(it) }
            // Checked again after the template lookup, before any mapping or state change.
            if (generation != this@SongCreationController.generation) return@launch
            // With no cached template the prefill is mapped with a null content reference.
            val mapped = resolvedRecipe.toComposerPrefill(template?.let(SongContentUtils::toContentRef))
            awaitAndRun(generation) {
                populateState(songId, provenance, mapped, showPanel)
            }
        }
    }

    /**
     * Builds the prefill from a cached template instead of a song recipe, always as public content
     * and without showing the panel.
     */
    fun recreateFromTemplate(song: Song, templateBizId: String) {
        if (!host.isEnabled) return
        val songId = song.songId
        val trimmedTemplateBizId = templateBizId.trim()
        // The id is trimmed before checking, so " abc " is used as "abc" while "   " is rejected.
        if (songId.isNullOrBlank() || trimmedTemplateBizId.isEmpty() || state.isPendingSave) {
            host.showMessage(host.formatString(ResourceIds.recreate_unavailable))
            return
        }
        PageTracker.sendSongEvent(songId, action = "recreate", fallbackSurface = "player")
        state.audioSource = PageContextHolder.buildCreateContext(songId, trimmedTemplateBizId)

        val generation = nextGeneration(showPanel = true)
        scope.launch {
            val template = AppServices.creationSettings.getCached(trimmedTemplateBizId)
            if (generation != this@SongCreationController.generation) return@launch
            val mapped = template?.let {
                TemplateMapper.createTemplate(it.templateBizId, it.templateType, it.templateConfig.presetInfo, it.templateConfig.lyrics)
            }
            // No cached template for the id clears the flags and shows the unavailable message.
            if (mapped == null) {
                clearFlags()
                host.showMessage(host.formatString(ResourceIds.recreate_unavailable))
                return@launch
            }
            awaitAndRun(generation) {
                populateState(songId, ContentVisibility.PublicContent, mapped, showPanel = false)
            }
        }
    }

    /**
     * Returns null when the prompt is null or blank or when customMode or instrumental is unset,
     * which sends recreateFromWork to its fallback recipe.
     */
    private fun buildSongInfo(work: MySong): RecreateRecipe? {
        val prompt = work.prompt?.takeIf { it.isNotBlank() } ?: return null
        val isCustom = work.customMode ?: return null
        val isInstrumental = work.instrumental ?: return null
        return RecreateRecipe(
            prompt = prompt,
            lyrics = work.lyrics.orEmpty(),
            instrumental = isInstrumental,
            customMode = isCustom,
            references = (work.refAudios ?: emptyList()).filterIsInstance<ReferenceAudio>().map { ref ->
                RecreateReference(
                    ref = ref.ref,
                    title = ref.title ?: "",
                    coverUrl = ref.coverUrl,
                    audioUrl = ref.audioUrl,
                    durationMs = ref.durationMs,
                    mediaId = ref.mediaId,
                    songId = ref.songId,
                )
            },
        )
    }

    /**
     * Replaces the reference list with the single original song and clears song, description,
     * template, draft text and active task.
     */
    private fun showOriginal(
        title: String,
        coverUrl: String?,
        songId: String,
        provenance: ContentVisibility,
    ) {
        state.references.clear()
        state.references += SongRef(
            name = title,
            coverUrl = coverUrl,
            songId = songId,
            provenance = provenance,
        )
        state.sourceMode = "ORIGINAL"
        state.song = null
        state.description = null
        state.visibility = provenance
        state.template = null
        state.isReturnsToEntry = false
        state.isEnabled = false
        host.setBusy(false)
        host.refresh()
        composer.setDraftText("")
        composer.resetDraftFields()
        state.activeTask = null
    }

    /**
     * Rebuilds the whole composer state from a prefill, then logs a creation entry event and
     * scrolls to the top.
     */
    private fun populateState(
        songId: String,
        provenance: ContentVisibility,
        prefill: RecreateComposerPrefill,
        showPanel: Boolean,
    ) {
        state.references.clear()
        // At most three references are kept, e.g. five prefill references leave the first three; a
        // blank title such as "" gets the untitled label.
        state.references += prefill.references.take(3).map { ref ->
            SongRef(
                name = ref.title.ifBlank { host.formatString(ResourceIds.untitled_reference) },
                coverUrl = ref.coverUrl,
                refToken = ref.ref,
                mediaId = ref.mediaId,
                songId = ref.songId,
                provenance = provenance,
            )
        }
        val template = prefill.playTemplate
        // Copying keeps the rest of the context set at request time and overwrites only song and
        // template ids; a missing context is built fresh.
        state.audioSource = state.audioSource?.copy(
            songId = songId,
            templateId = template?.bizId,
        ) ?: PageContextHolder.buildCreateContext(songId, template?.bizId)
        state.title = null
        state.tab = "make_same"
        state.sourceMode = "REUSE"
        state.song = songId
        state.description = null
        state.visibility = provenance
        state.template = null
        if (showPanel) host.show()
        state.isReturnsToEntry = false
        state.isEnabled = false
        host.hide()
        host.setBusy(false)
        host.refresh()
        // The draft reset runs before instrumental, lyrics and prompt are written, so the prefill
        // values are written after it.
        composer.resetDraftFields()
        state.isInstrumental = prefill.instrumental
        state.lyrics = prefill.lyrics
        // Holds the prefill's play template, which may be null.
        state.activeTask = template
        composer.setDraftText(prefill.prompt)
        // Tracked after the state update so the event carries the final audio source and template
        // id.
        TelemetryHub.instance.track(
            AnalyticsEvents.creationEntry("make_same", songId, template?.bizId, state.audioSource)
        )
        host.scrollToTop()
    }

    /**
     * Runs block only if the generation is still current both before and after the optional settle
     * delay, clearing the pending flags on the way.
     */
    private suspend fun awaitAndRun(generation: Int, block: () -> Unit) {
        if (generation != this@SongCreationController.generation) return
        // Read before clearFlags so the delay decision reflects the state as it was when the
        // result arrived.
        val hadPendingFlags = state.hasPendingWork
        clearFlags()
        // Give the UI a short moment to settle before applying the new state.
        if (hadPendingFlags) {
            delay(32)
        }
        // A cancel or newer request during the delay makes this check fail and the block is
        // skipped.
        if (generation != this@SongCreationController.generation) return
        block()
    }

    /**
     * Releases the guard that recreateSong and recreateFromTemplate check on isPendingSave.
     */
    private fun clearFlags() {
        state.isPendingSave = false
        state.isPendingDelete = false
    }

    /**
     * Wraps a user's work as a Song with resource-based artist and tag labels; a create time of
     * zero or less becomes null, e.g. 0 gives no createdAtMs.
     */
    private fun MySong.toSong() = Song(
        id = songId.hashCode(),
        title = title,
        artist = host.formatString(ResourceIds.my_work_artist),
        sub = prompt.orEmpty(),
        src = host.formatString(ResourceIds.my_work_tag),
        lyrics = emptyList(),
        coverUrl = coverUrl,
        audioUrl = audioUrl,
        songId = songId,
        durationMs = durationMs,
        liked = liked,
        likeCount = likeCount,
        createdAtMs = createTimeMs.takeIf { it > 0 },
    )
}
