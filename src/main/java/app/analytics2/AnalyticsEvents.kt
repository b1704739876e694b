/*
 * Builds the app's business telemetry events. Each public builder checks and normalizes its
 * arguments, then passes an event id, an EventType, positional dimensions and named extras to
 * createEvent, which wraps them in a BusinessTelemetryEvent returned to the caller. toParamMap
 * keys dimensions as c1, c2 and so on, and drops null or blank values, so a slot's number is part
 * of each event's layout. Extras come from PageContextHolder's current params or an explicit
 * PageTelemetryContext, sometimes with named entries merged on top. Checks use require, so a value
 * outside an accepted set throws IllegalArgumentException instead of producing an event. The later
 * builders rename or reshape the earlier ones.
 */
package app.analytics2

import java.util.Locale

/**
 * The object declares no fields. A builder's result depends only on its arguments and on what it
 * reads at call time from PageContextHolder, OpenOutputStore and RecommendSourceCache, so the same
 * call can give different extras on different pages.
 */
object AnalyticsEvents {

    /**
     * Only c1 is set. A blank or all-whitespace creativeId is dropped by toParamMap, which leaves
     * the dimensions map empty rather than holding an empty slot.
     */
    fun trackSplashShow(creativeId: String): BusinessTelemetryEvent {
        return createEvent(
            eventId = "splash_show",
            type = EventType.Exposure,
            dimensions = toParamMap(1 to creativeId),
            extras = emptyMap(),
        )
    }

    fun splashFinish(
        creativeId: String,
        durationMs: Long,
        enterAppSuccess: Boolean,
    ): BusinessTelemetryEvent {
        // Negative durations are clamped before conversion, so durationMs = -40 is reported as c2
        // = "0". The success flag becomes "1" or "0" in c3 through toFlag.
        return createEvent(
            eventId = "splash_finish",
            type = EventType.System,
            dimensions = toParamMap(
                1 to creativeId,
                2 to durationMs.coerceAtLeast(0L).toString(),
                3 to enterAppSuccess.toFlag(),
            ),
            extras = emptyMap(),
        )
    }

    fun appLaunch(
        launchType: String,
        campaignId: String?,
        isColdStart: Boolean,
        launchStartupId: String?,
        source: String?,
        extras: Map<String, String> = emptyMap(),
    ): BusinessTelemetryEvent {
        // The nullable slots c2, c4 and c5 disappear when null or blank. Caller extras pass
        // through unchanged, so the empty default gives an event with no extras and no page
        // context.
        return createEvent(
            eventId = "app_launch",
            type = EventType.Click,
            dimensions = toParamMap(
                1 to launchType,
                2 to campaignId,
                3 to isColdStart.toFlag(),
                4 to launchStartupId,
                5 to source,
            ),
            extras = extras,
        )
    }

    fun appReady(
        defaultPage: String,
        result: String,
        readyCostMs: Long,
        failureCode: String,
    ): BusinessTelemetryEvent {
        // Only the two exact strings pass. Any other value, including a different case such as
        // "Success", throws before an event is built.
        require(result in setOf("success", "fail")) {
            "Unsupported app_ready result: $result"
        }
        // failureCode is a required String, but toParamMap drops it from c4 when it is blank. A
        // success can therefore pass a blank code without leaving an empty slot.
        return createEvent(
            eventId = "app_ready",
            type = EventType.System,
            dimensions = toParamMap(
                1 to defaultPage,
                2 to result,
                3 to readyCostMs.coerceAtLeast(0L).toString(),
                4 to failureCode,
            ),
            extras = emptyMap(),
        )
    }

    fun authResult(
        action: String,
        method: String,
        status: String,
        failureCode: String,
        tokenFailTriggerLogin: Boolean,
    ): BusinessTelemetryEvent {
        // action is checked before status, so when both are invalid the exception names the
        // action.
        require(action in setOf("login", "register", "logout")) {
            "Unsupported auth_result action: $action"
        }
        require(status in setOf("success", "fail")) {
            "Unsupported auth_result status: $status"
        }
        // method is not checked against a set and goes into c2 as given. The token flag becomes
        // "1" or "0" in c5.
        return createEvent(
            eventId = "auth_result",
            type = EventType.System,
            dimensions = toParamMap(
                1 to action,
                2 to method,
                3 to status,
                4 to failureCode,
                5 to tokenFailTriggerLogin.toFlag(),
            ),
            extras = emptyMap(),
        )
    }

    fun loginAction(
        action: String,
        method: String,
    ): BusinessTelemetryEvent {
        // The action goes through LoginActionNormalizer before the method is touched, so that
        // normalizer's rules apply first.
        val normalizedAction = LoginActionNormalizer.normalizeAction(action)
        val normalizedMethod = method.trim().lowercase(Locale.ROOT)
        // The check runs after trimming, so an all-whitespace method throws here instead of being
        // dropped without notice by toParamMap.
        require(normalizedMethod.isNotEmpty()) { "login_action method must not be blank" }
        // Extras are the page params current at call time, not a snapshot taken when the login
        // screen opened.
        return createEvent(
            eventId = "login_action",
            type = EventType.Click,
            dimensions = toParamMap(1 to normalizedAction, 2 to normalizedMethod),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun appBackground(
        foregroundDurationMs: Long,
        reason: String,
    ): BusinessTelemetryEvent {
        // Only slots c3 and c4 are set. Negative foreground time is clamped to "0", and a blank
        // reason drops c4.
        return createEvent(
            eventId = "app_background",
            type = EventType.System,
            dimensions = toParamMap(
                3 to foregroundDurationMs.coerceAtLeast(0L).toString(),
                4 to reason,
            ),
            extras = emptyMap(),
        )
    }

    fun appForeground(
        backgroundDurationMs: Long,
        hasPendingPush: Boolean,
    ): BusinessTelemetryEvent {
        // Same slot layout as app_background: c3 holds the clamped background time and c4 the
        // pending-push flag.
        return createEvent(
            eventId = "app_foreground",
            type = EventType.System,
            dimensions = toParamMap(
                3 to backgroundDurationMs.coerceAtLeast(0L).toString(),
                4 to hasPendingPush.toFlag(),
            ),
            extras = emptyMap(),
        )
    }

    /**
     * No dimensions at all. Everything about the page comes from its own toAnalyticsMap, not from
     * PageContextHolder.
     */
    fun pageView(page: PageTelemetryContext): BusinessTelemetryEvent {
        return createEvent(
            eventId = "page_view",
            type = EventType.Exposure,
            dimensions = emptyMap(),
            extras = page.toAnalyticsMap(),
        )
    }

    fun pageExit(
        page: PageTelemetryContext,
        stayDurationMs: Long,
        editStatus: String = "0",
        exitReason: String = "navigation",
    ): BusinessTelemetryEvent {
        // edit_status must be the string "1" or "0", as toFlag would produce. Values such as
        // "true" throw.
        require(editStatus in setOf("1", "0")) {
            "Unsupported page_exit edit_status: $editStatus"
        }
        // isNotBlank rejects both empty and all-whitespace reasons.
        require(exitReason.isNotBlank()) { "page_exit exit_reason must not be blank" }

        // Stay time goes in c6. Because the right-hand map of the + merge wins, edit_status and
        // exit_reason replace any keys of the same name already in the page map.
        return createEvent(
            eventId = "page_exit",
            type = EventType.System,
            dimensions = toParamMap(6 to stayDurationMs.coerceAtLeast(0L).toString()),
            extras = page.toAnalyticsMap() + mapOf(
                "edit_status" to editStatus,
                "exit_reason" to exitReason,
            ),
        )
    }

    fun panelShow(
        panelName: String,
        panelId: String? = null,
        pageContext: PageTelemetryContext? = null,
        templateId: String? = null,
    ): BusinessTelemetryEvent {
        // The panel name is validated first, so an invalid name throws before any page context is
        // read.
        PanelNames.validate(panelName)
        // For the prompt panel only, any template_id in the context is removed and replaced by the
        // trimmed templateId argument, or left out when that argument is null or blank. Example:
        // context template_id=t9 with templateId " t2 " gives template_id=t2; with templateId null
        // there is no template_id at all.
        val extras = if (panelName == "prompt") {
            (pageContext?.toAnalyticsMap() ?: PageContextHolder.getCurrentParams())
                .minus("template_id")
                .plus(templateId?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    mapOf("template_id" to it)
                }.orEmpty())
        } else {
            // Other panels ignore templateId and keep the context map as it is. An explicit
            // pageContext is used in place of the current page params, never merged with them.
            pageContext?.toAnalyticsMap() ?: PageContextHolder.getCurrentParams()
        }
        return createEvent(
            eventId = "panel_show",
            type = EventType.Exposure,
            dimensions = toParamMap(1 to panelName, 5 to panelId),
            extras = extras,
        )
    }

    fun panelClose(
        panelName: String,
        panelId: String?,
        durationMs: Long,
        closeReason: String,
        pageContext: PageTelemetryContext?,
    ): BusinessTelemetryEvent {
        // The same panel-name check as panel_show, so a panel that could be shown can also be
        // closed.
        PanelNames.validate(panelName)
        // Slots c2 to c4 are unused. c5 is dropped when panelId is null or blank, duration is
        // clamped to at least "0" in c6, and the close reason goes in c7 unchecked.
        return createEvent(
            eventId = "panel_close",
            type = EventType.System,
            dimensions = toParamMap(
                1 to panelName,
                5 to panelId,
                6 to durationMs.coerceAtLeast(0L).toString(),
                7 to closeReason,
            ),
            extras = pageContext?.toAnalyticsMap() ?: PageContextHolder.getCurrentParams(),
        )
    }

    fun popupShow(popupName: String): BusinessTelemetryEvent {
        // The popup name is validated before the page params are read. The name goes in c2, and c1
        // is not used.
        PopupNames.validate(popupName)
        return createEvent(
            eventId = "popup_show",
            type = EventType.Exposure,
            dimensions = toParamMap(2 to popupName),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun popupClick(popupName: String, clickPosition: String): BusinessTelemetryEvent {
        // Only the popup name is validated. clickPosition goes into c4 as given and is dropped
        // only when blank.
        PopupNames.validate(popupName)
        return createEvent(
            eventId = "popup_click",
            type = EventType.Click,
            dimensions = toParamMap(2 to popupName, 4 to clickPosition),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun popupClose(popupName: String, closeReason: String): BusinessTelemetryEvent {
        PopupNames.validate(popupName)
        // Four close reasons are accepted. The generic message does not say which value failed.
        require(closeReason in setOf("close_icon", "mask", "back_key", "system_close")) { "Failed requirement." }
        return createEvent(
            eventId = "popup_close",
            type = EventType.System,
            dimensions = toParamMap(2 to popupName, 7 to closeReason),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun creationEntry(
        entry: String,
        contentId: String? = null,
        songId: String? = null,
        pageContext: PageTelemetryContext? = null,
    ): BusinessTelemetryEvent {
        // The entry passes through ShareSourceResolver with a null second argument. Its result
        // fills c1, which is omitted if that result is null or blank.
        val source = ShareSourceResolver.resolveSource(entry, null)
        return createEvent(
            eventId = "creation_entry",
            type = EventType.Click,
            dimensions = toParamMap(1 to source, 2 to contentId, 3 to songId),
            extras = pageContext?.toAnalyticsMap() ?: PageContextHolder.getCurrentParams(),
        )
    }

    fun draftAction(
        action: String,
        hasCover: Boolean,
        hasLyric: Boolean,
    ): BusinessTelemetryEvent {
        // The normalized action fills c1, c2 is unused, and the cover and lyric flags take c3 and
        // c4.
        return createEvent(
            eventId = "draft_action",
            type = EventType.Click,
            dimensions = toParamMap(
                1 to DraftActionNormalizer.normalizeAction(action),
                3 to hasCover.toFlag(),
                4 to hasLyric.toFlag(),
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun creationInputCommit(
        editType: String,
        inputLength: Int,
        hasImage: Boolean,
    ): BusinessTelemetryEvent {
        // c1 is whatever CreationEditValidator returns for editType. A negative input length is
        // reported as "0".
        return createEvent(
            eventId = "creation_input_commit",
            type = EventType.System,
            dimensions = toParamMap(
                1 to CreationEditValidator.validateEditType(editType),
                3 to inputLength.coerceAtLeast(0).toString(),
                4 to hasImage.toFlag(),
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun templateImpression(
        templateId: String?,
        rank: Int,
        source: String? = null,
        moduleName: String? = null,
    ): BusinessTelemetryEvent {
        // rank is clamped to at least 1, so a 0 from a caller is reported as "1", the same as rank
        // 1. templateId, source and moduleName are dropped when null or blank.
        return createEvent(
            eventId = "template_impression",
            type = EventType.Exposure,
            dimensions = toParamMap(1 to templateId, 2 to rank.coerceAtLeast(1).toString(), 3 to source, 4 to moduleName),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun templateClick(
        templateId: String?,
        rank: Int,
        source: String? = null,
        moduleName: String? = null,
    ): BusinessTelemetryEvent {
        // Same dimension layout as template_impression, so the impression and the click of one
        // template share slot meanings.
        return createEvent(
            eventId = "template_click",
            type = EventType.Click,
            dimensions = toParamMap(1 to templateId, 2 to rank.coerceAtLeast(1).toString(), 3 to source, 4 to moduleName),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun hitMusicModuleSwipe(
        fromModule: String,
        toModule: String,
    ): BusinessTelemetryEvent {
        // Both modules must be non-blank. One blank side is enough to throw.
        require(fromModule.isNotBlank() && toModule.isNotBlank()) {
            "hit_music_module_swipe modules must not be blank"
        }
        return createEvent(
            eventId = "hit_music_module_swipe",
            type = EventType.Click,
            dimensions = toParamMap(1 to fromModule, 2 to toModule),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun templateSelect(
        templateId: String?,
        rank: Int,
        result: String = "success",
    ): BusinessTelemetryEvent {
        // The result must be in AppTheme2.validResults. The default "success" passes only if that
        // set contains it.
        require(result in AppTheme2.validResults) {
            "Undocumented template_select result: $result"
        }
        return createEvent(
            eventId = "template_select",
            type = EventType.Click,
            dimensions = toParamMap(1 to templateId, 2 to rank.coerceAtLeast(1).toString(), 3 to result),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun generationSubmitClick(
        templateId: String?,
        source: String,
        channel: String?,
        songId: String?,
        sourceModule: String?,
    ): BusinessTelemetryEvent {
        // source is normalized into c2 and sourceModule is resolved through ShareSourceResolver
        // into c6. Slot c5 is unused, so the layout matches generation_submit_fail, which fills
        // c5.
        return createEvent(
            eventId = "generation_submit_click",
            type = EventType.Click,
            dimensions = toParamMap(
                1 to templateId,
                2 to GenerationSourceNormalizer.normalizeSource(source),
                3 to channel,
                4 to songId,
                6 to ShareSourceResolver.resolveSource(sourceModule, null),
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun generationSubmit(
        generationId: String,
        source: String,
        channel: String?,
        templateId: String?,
        sourceModule: String?,
    ): BusinessTelemetryEvent {
        // generationId is non-null here but is not checked, so a blank id is dropped from c1 by
        // toParamMap instead of throwing.
        return createEvent(
            eventId = "generation_submit",
            type = EventType.System,
            dimensions = toParamMap(
                1 to generationId,
                2 to GenerationSourceNormalizer.normalizeSource(source),
                3 to channel,
                4 to templateId,
                6 to ShareSourceResolver.resolveSource(sourceModule, null),
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun generationSubmitFail(
        generationId: String?,
        source: String,
        channel: String?,
        failReason: String,
        templateId: String?,
        sourceModule: String?,
    ): BusinessTelemetryEvent {
        // The failure variant adds the fail reason in c5. generationId may be null, for a failure
        // before an id was assigned.
        return createEvent(
            eventId = "generation_submit_fail",
            type = EventType.System,
            dimensions = toParamMap(
                1 to generationId,
                2 to GenerationSourceNormalizer.normalizeSource(source),
                3 to channel,
                4 to templateId,
                5 to failReason,
                6 to ShareSourceResolver.resolveSource(sourceModule, null),
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun generationOutputBannerImpression(
        generationId: String?,
        songId: String?,
    ): BusinessTelemetryEvent {
        // c3 is the current page name read at call time, so it reflects whichever page is current,
        // not necessarily the page where the banner was laid out.
        return createEvent(
            eventId = "generation_output_banner_impression",
            type = EventType.Exposure,
            dimensions = toParamMap(
                1 to generationId,
                2 to songId,
                3 to PageContextHolder.getCurrentPageName(),
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun generationOutputAction(
        generationId: String,
        songId: String?,
        action: String,
        surface: String = "creation_result",
    ): BusinessTelemetryEvent {
        // A blank generation id throws. This also applies to the session path below, which passes
        // the stored id through.
        require(generationId.isNotBlank()) { "generation_output_action generation_id must not be blank" }
        // The action is checked together with the surface. With the default surface
        // "creation_result", an action accepted only on other surfaces fails.
        GenerationOutputActionValidator.validate(action, surface)
        return createEvent(
            eventId = "generation_output_action",
            type = EventType.Click,
            dimensions = toParamMap(
                1 to generationId,
                2 to songId,
                3 to action,
                4 to surface,
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun createGenerationSessionEvent(
        songId: String?,
        action: String,
    ): BusinessTelemetryEvent? {
        // When no output is open, the result is null rather than an exception, and the caller gets
        // no event.
        val current = OpenOutputStore.getCurrent() ?: return null
        // Trims the argument and treats a blank value as null, so " " does not count as a
        // conflicting song.
        val normalizedSongId = songId?.trim().takeIf { it != null && it.isNotEmpty() }
        // A song id that differs from the open output's song means the action is for another
        // output, so null is returned. Example: stored "s1" with argument "s2" returns null, while
        // argument null or " " still goes through.
        if (current.songId != null && normalizedSongId != null && current.songId != normalizedSongId) {
            return null
        }
        // The stored song id wins, and the argument only fills in when the open output has none.
        // generationOutputAction still runs its own checks, so a blank stored generation id
        // throws.
        return generationOutputAction(
            generationId = current.generationId,
            songId = current.songId ?: normalizedSongId,
            action = action,
        )
    }

    fun songAction(
        songId: String,
        action: String,
        surface: String,
        channel: String? = null,
        downloadResult: String? = null,
        likeState: String? = null,
        collectState: String? = null,
        templateId: String? = null,
    ): BusinessTelemetryEvent {
        // Validation runs before the cache lookups below, so invalid input never touches
        // RecommendSourceCache.
        SongActionValidator.validate(action, surface, channel)

        // The template id is resolved in order: the trimmed explicit templateId if non-blank; else
        // the templateId of the current search record for this song, if present and non-null; else
        // the song's recorded source. If all three are null, c8 is omitted.
        val resolvedTemplateId = templateId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: RecommendSourceCache.findCurrentSearch(songId)?.templateId
            ?: RecommendSourceCache.getSongSource(songId)

        return createEvent(
            eventId = "song_action",
            type = EventType.Click,
            dimensions = toParamMap(
                1 to songId,
                2 to action,
                3 to surface,
                4 to channel,
                5 to downloadResult,
                6 to likeState,
                7 to collectState,
                8 to resolvedTemplateId,
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun playerPlayAttempt(
        songId: String,
        trigger: String,
        songIndex: String?,
        source: String,
        sessionId: String,
        startPositionMs: Long,
        templateId: String?,
        sourceModule: String?,
    ): BusinessTelemetryEvent {
        // Only "auto" and "user" are accepted as triggers.
        require(trigger in setOf("auto", "user")) { "Failed requirement." }
        // c3 is added after toParamMap, so unlike the other slots it is always present: a null
        // songIndex becomes an empty string instead of being dropped. Extras are the common
        // attribution params, plus the clamped start position.
        return createEvent(
            eventId = "player_play_attempt",
            type = EventType.System,
            dimensions = toParamMap(
                1 to songId,
                2 to trigger,
                6 to resolveSourceModule(source, sourceModule),
                7 to sessionId,
            ) + ("c3" to songIndex.orEmpty().trim()),
            extras = buildCommonParams(source, templateId, sourceModule) + mapOf(
                "start_position_sec" to startPositionMs.coerceAtLeast(0L).toString(),
            ),
        )
    }

    fun playerPlayStart(
        songId: String,
        songIndex: String?,
        source: String,
        sessionId: String,
        prepareCostMs: Int,
        startPositionMs: Long,
        isForeground: Boolean,
        templateId: String?,
        sourceModule: String?,
    ): BusinessTelemetryEvent {
        // The same always-present c3 handling as the play attempt. Prepare cost is clamped into
        // c8, and the foreground flag and clamped start position are added over the common params.
        return createEvent(
            eventId = "player_play_start",
            type = EventType.System,
            dimensions = toParamMap(
                1 to songId,
                6 to resolveSourceModule(source, sourceModule),
                7 to sessionId,
                8 to prepareCostMs.coerceAtLeast(0).toString(),
            ) + ("c3" to songIndex.orEmpty().trim()),
            extras = buildCommonParams(source, templateId, sourceModule) + mapOf(
                "is_foreground" to isForeground.toFlag(),
                "start_position_sec" to startPositionMs.coerceAtLeast(0L).toString(),
            ),
        )
    }

    fun playerPlayError(
        songId: String,
        errorStage: String,
        errorCode: String,
        source: String,
        sessionId: String,
        isNetworkError: Boolean,
        bufferedPositionMs: Long,
        templateId: String?,
        sourceModule: String?,
    ): BusinessTelemetryEvent {
        // There is no c3 song index here. The retryable extra is the isNetworkError flag, and the
        // buffered position is clamped to at least "0".
        return createEvent(
            eventId = "player_play_error",
            type = EventType.System,
            dimensions = toParamMap(
                1 to songId,
                2 to errorStage,
                3 to errorCode,
                6 to resolveSourceModule(source, sourceModule),
                7 to sessionId,
            ),
            extras = buildCommonParams(source, templateId, sourceModule) + mapOf(
                "retryable" to isNetworkError.toFlag(),
                "buffered_sec" to bufferedPositionMs.coerceAtLeast(0L).toString(),
            ),
        )
    }

    fun playerListenSegment(
        songId: String,
        segmentStartMs: Long,
        segmentEndMs: Long,
        totalListenMs: Long,
        source: String,
        sessionId: String,
        reason: String,
        isForeground: Boolean,
        templateId: String?,
        sourceModule: String?,
    ): BusinessTelemetryEvent {
        // Negative starts are clamped to 0 before the end is compared with them.
        val safeStartMs = segmentStartMs.coerceAtLeast(0L)
        // The end is clamped to the already clamped start, so the length in c2 is never negative.
        // Example: start -200 and end 1500 give c3 0, c4 1500 and c2 1500; start 3000 and end 2000
        // give c4 3000 and c2 0.
        val safeEndMs = segmentEndMs.coerceAtLeast(safeStartMs)
        return createEvent(
            eventId = "player_listen_segment",
            type = EventType.System,
            dimensions = toParamMap(
                1 to songId,
                2 to (safeEndMs - safeStartMs).toString(),
                3 to safeStartMs.toString(),
                4 to safeEndMs.toString(),
                5 to totalListenMs.coerceAtLeast(0L).toString(),
                6 to resolveSourceModule(source, sourceModule),
                7 to sessionId,
                8 to reason,
            ),
            extras = buildCommonParams(source, templateId, sourceModule) + mapOf(
                "is_foreground" to isForeground.toFlag(),
            ),
        )
    }

    fun lyricsBrowse(
        songId: String,
        displayDurationMs: Int,
        progressEndPercent: Int,
        seekCount: Long,
        manualScrollCount: Int,
        userScrolled: Boolean,
    ): BusinessTelemetryEvent {
        // The progress percentage is forced into 0..100, so 130 becomes "100" and -5 becomes "0".
        // The scroll count and the auto-follow flag go in extras, over the page params.
        return createEvent(
            eventId = "lyrics_browse",
            type = EventType.System,
            dimensions = toParamMap(
                1 to songId,
                2 to displayDurationMs.coerceAtLeast(0).toString(),
                3 to progressEndPercent.coerceIn(0, 100).toString(),
                4 to seekCount.coerceAtLeast(0L).toString(),
            ),
            extras = PageContextHolder.getCurrentParams() + mapOf(
                "scroll_count" to manualScrollCount.coerceAtLeast(0).toString(),
                "auto_follow_disabled" to userScrolled.toFlag(),
            ),
        )
    }

    fun lyricsLineSeek(
        songId: String,
        targetIndex: Int,
        targetTimeMs: Long,
        source: String,
        highlightId: String?,
        result: String,
    ): BusinessTelemetryEvent {
        // The seek source must be a lyric line or a highlight.
        require(source in setOf("lyrics_line", "highlight")) { "Failed requirement." }
        // The result has to be one of the two outcomes. It ends up in extras, not in a dimension
        // slot.
        require(result in setOf("success", "fail")) { "Failed requirement." }
        // highlight_id is dropped when null or blank through toNamedParamMap. result is always
        // present because it was checked above.
        return createEvent(
            eventId = "lyrics_line_seek",
            type = EventType.Click,
            dimensions = toParamMap(
                1 to songId,
                2 to targetIndex.coerceAtLeast(0).toString(),
                3 to targetTimeMs.coerceAtLeast(0L).toString(),
                4 to source,
            ),
            extras = PageContextHolder.getCurrentParams() + toNamedParamMap(
                "highlight_id" to highlightId,
                "result" to result,
            ),
        )
    }

    fun lyricAiRequest(attemptNo: Int): BusinessTelemetryEvent {
        // A negative attempt number is reported as "0".
        return createEvent(
            eventId = "lyric_ai_request",
            type = EventType.Click,
            dimensions = toParamMap(1 to attemptNo.coerceAtLeast(0).toString()),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun lyricAiResult(
        status: String,
        latencyMs: Long,
        attemptNo: Int,
        errorType: String?,
    ): BusinessTelemetryEvent {
        // errorType is dropped only when status is exactly "success". The check uses the raw
        // argument, not the normalized value placed in c1.
        return createEvent(
            eventId = "lyric_ai_result",
            type = EventType.System,
            dimensions = toParamMap(
                1 to TelemetryStatusNormalizer.normalizeStatus(status),
                2 to latencyMs.coerceAtLeast(0L).toString(),
                3 to attemptNo.coerceAtLeast(0).toString(),
                4 to if (status == "success") null else errorType,
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun commentAction(
        songId: String,
        action: String,
        gender: String?,
        commentId: String?,
        commentCount: Int?,
    ): BusinessTelemetryEvent {
        // The action is normalized by CommentActions and c4 is unused. A null commentCount drops
        // c6, and a negative one is reported as "0".
        return createEvent(
            eventId = "comment_action",
            type = EventType.Click,
            dimensions = toParamMap(
                1 to songId,
                2 to CommentActions.normalize(action),
                3 to gender,
                5 to commentId,
                6 to commentCount?.coerceAtLeast(0)?.toString(),
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun notificationCenterAction(
        messageId: String,
        messageType: String,
        action: String,
        targetPage: String,
    ): BusinessTelemetryEvent {
        // Only "show", "click" and "read" are accepted. The message type and target page are not
        // checked.
        require(action in setOf("show", "click", "read")) { "Failed requirement." }
        // Each field takes a fixed slot, c1 to c4, and any blank one is dropped.
        return createEvent(
            eventId = "notification_center_action",
            type = EventType.System,
            dimensions = toParamMap(
                1 to messageId,
                2 to messageType,
                3 to action,
                4 to targetPage,
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun inspirationRequest(
        musicMode: String,
        hasIdea: Boolean,
        autoGenerate: Boolean,
    ): BusinessTelemetryEvent {
        // The music mode is normalized before it goes into c1. The two Booleans become "1" or "0"
        // flags.
        return createEvent(
            eventId = "inspiration_request",
            type = EventType.Click,
            dimensions = toParamMap(
                1 to MusicModeNormalizer.normalizeMusicMode(musicMode),
                2 to hasIdea.toFlag(),
                3 to autoGenerate.toFlag(),
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun inspirationResult(
        status: String,
        costMs: Long,
        failReason: String?,
    ): BusinessTelemetryEvent {
        // As in lyric_ai_result, the fail reason is kept unless the raw status is exactly
        // "success".
        return createEvent(
            eventId = "inspiration_result",
            type = EventType.System,
            dimensions = toParamMap(
                1 to TelemetryStatusNormalizer.normalizeStatus(status),
                2 to costMs.coerceAtLeast(0L).toString(),
                3 to if (status == "success") null else failReason,
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun commerceRedirect(
        handoffId: String,
        /**
         * 取值固定为 membership / credit。
         */
        commerceType: String,
        targetPage: String,
        result: String,
        source: String,
    ): BusinessTelemetryEvent {
        // Both checks throw with the same generic message, so the message alone does not show
        // whether commerceType or result was rejected.
        require(commerceType in setOf("membership", "credit")) { "Failed requirement." }
        require(result in setOf("success", "fail")) { "Failed requirement." }
        return createEvent(
            eventId = "commerce_redirect",
            type = EventType.System,
            dimensions = toParamMap(
                1 to handoffId,
                2 to commerceType,
                3 to targetPage,
                4 to result,
                5 to source,
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    /**
     * This event has no dimensions and no extras, so it carries no page context.
     */
    fun trackRegisterSuccess(): BusinessTelemetryEvent {
        return createEvent(
            eventId = "success_register",
            type = EventType.System,
            dimensions = emptyMap(),
            extras = emptyMap(),
        )
    }

    fun permissionResult(
        permission: String,
        action: String,
        result: String,
        systemStatus: String,
    ): BusinessTelemetryEvent {
        // Only these four permissions are accepted. action and systemStatus are passed through
        // without checks.
        require(permission in setOf("notification", "album", "camera", "storage")) {
            "Unsupported permission_result permission: $permission"
        }
        // The result is checked after the permission, so an unknown permission is reported first.
        require(result in setOf("success", "fail")) {
            "Unsupported permission_result result: $result"
        }
        return createEvent(
            eventId = "permission_result",
            type = EventType.System,
            dimensions = toParamMap(1 to permission, 2 to action, 3 to result, 4 to systemStatus),
            extras = emptyMap(),
        )
    }

    fun pushClick(
        pushId: String,
        campaignId: String,
        targetPage: String,
        result: String,
    ): BusinessTelemetryEvent {
        // Push events are built with empty extras and never read PageContextHolder.
        require(result in setOf("success", "fail")) { "Failed requirement." }
        return createEvent(
            eventId = "push_click",
            type = EventType.Click,
            dimensions = toParamMap(
                1 to pushId,
                2 to campaignId,
                3 to targetPage,
                4 to result,
            ),
            extras = emptyMap(),
        )
    }

    fun pushReceive(
        pushId: String,
        campaignId: String,
        pushType: String,
        deliveryState: String,
    ): BusinessTelemetryEvent {
        // No argument is checked. Blank values are dropped slot by slot.
        return createEvent(
            eventId = "push_receive",
            type = EventType.System,
            dimensions = toParamMap(
                1 to pushId,
                2 to campaignId,
                3 to pushType,
                4 to deliveryState,
            ),
            extras = emptyMap(),
        )
    }

    fun playbackQueueShow(
        queueId: String,
        source: String,
        queueSize: Int,
        currentIndex: Int,
    ): BusinessTelemetryEvent {
        // The queue size and current index are clamped to at least "0".
        return createEvent(
            eventId = "playback_queue_show",
            type = EventType.Exposure,
            dimensions = toParamMap(
                1 to queueId,
                2 to source,
                3 to queueSize.coerceAtLeast(0).toString(),
                4 to currentIndex.coerceAtLeast(0).toString(),
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun playbackQueueAction(
        action: String,
        queueId: String,
        targetSongId: String?,
        songIndex: Int?,
        queueSize: Int?,
        playMode: String?,
    ): BusinessTelemetryEvent {
        // The queue action must be one of four values.
        require(action in setOf("select_song", "play_all", "change_order", "change_play_mode")) { "Failed requirement." }
        // A null playMode is allowed. When set, it must be one of three modes.
        require(playMode == null || playMode in setOf("sequential", "single_loop", "shuffle")) { "Failed requirement." }
        // play_mode is added to extras only when non-null and non-blank. Index and size are
        // optional, and negative values are clamped to "0".
        return createEvent(
            eventId = "playback_queue_action",
            type = EventType.Click,
            dimensions = toParamMap(
                1 to action,
                2 to queueId,
                3 to targetSongId,
                4 to songIndex?.coerceAtLeast(0)?.toString(),
                5 to queueSize?.coerceAtLeast(0)?.toString(),
            ),
            extras = PageContextHolder.getCurrentParams() + toNamedParamMap("play_mode" to playMode),
        )
    }

    /**
     * The widget name takes c3. The explicit pageContext is used in place of the current page
     * params.
     */
    fun widgetView(widgetName: String, pageContext: PageTelemetryContext?): BusinessTelemetryEvent {
        return createEvent(
            eventId = "widget_view",
            type = EventType.Exposure,
            dimensions = toParamMap(3 to widgetName),
            extras = pageContext?.toAnalyticsMap() ?: PageContextHolder.getCurrentParams(),
        )
    }

    fun widgetClick(
        widgetName: String,
        clickPosition: String,
        pageContext: PageTelemetryContext?,
    ): BusinessTelemetryEvent {
        // Only these four click positions are accepted.
        require(clickPosition in setOf("play", "pause", "playlist", "song")) { "Failed requirement." }
        return createEvent(
            eventId = "widget_click",
            type = EventType.Click,
            dimensions = toParamMap(3 to widgetName, 4 to clickPosition),
            extras = pageContext?.toAnalyticsMap() ?: PageContextHolder.getCurrentParams(),
        )
    }

    fun feedRequest(
        requestId: String,
        scene: String,
        refreshType: String,
        cursor: String,
    ): BusinessTelemetryEvent {
        // This set uses "first" and "paginate", unlike the set in feed_refresh, so the two events
        // are not interchangeable.
        require(refreshType in setOf("first", "pull_down", "paginate")) { "Failed requirement." }
        return createEvent(
            eventId = "feed_request",
            type = EventType.System,
            dimensions = toParamMap(1 to requestId, 2 to scene, 3 to refreshType, 4 to cursor),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun feedRequestResult(
        requestId: String,
        status: String,
        requestCostMs: Int,
        returnCount: Long,
        strategyId: String,
        failureCode: String,
    ): BusinessTelemetryEvent {
        // The status must be one of the two outcomes.
        require(status in setOf("success", "fail")) { "Failed requirement." }
        // Cost and count are clamped to at least "0". Blank strategy ids and failure codes are
        // dropped.
        return createEvent(
            eventId = "feed_request_result",
            type = EventType.System,
            dimensions = toParamMap(
                1 to requestId,
                2 to status,
                3 to requestCostMs.coerceAtLeast(0).toString(),
                4 to returnCount.coerceAtLeast(0L).toString(),
                5 to strategyId,
                6 to failureCode,
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun feedTabClick(
        fromTab: String,
        toTab: String,
        result: String,
        blockedReason: String?,
    ): BusinessTelemetryEvent {
        // The result must be one of the two outcomes.
        require(result in setOf("success", "fail")) { "Failed requirement." }
        // blocked_reason is added only when non-null and non-blank.
        return createEvent(
            eventId = "feed_tab_click",
            type = EventType.Click,
            dimensions = toParamMap(1 to fromTab, 2 to toTab, 3 to result),
            extras = PageContextHolder.getCurrentParams() + toNamedParamMap(
                "blocked_reason" to blockedReason,
            ),
        )
    }

    fun feedItemImpression(
        songId: String,
        requestId: String,
        positionIndex: Int,
        strategyId: String,
        isFirstItem: Boolean,
        impressionDuration: Long,
    ): BusinessTelemetryEvent {
        // The position is clamped to at least "0". These extras use plain mapOf, so a blank
        // strategyId is kept as an empty value instead of being dropped.
        return createEvent(
            eventId = "feed_item_impression",
            type = EventType.Exposure,
            dimensions = toParamMap(1 to songId, 2 to requestId, 3 to positionIndex.coerceAtLeast(0).toString()),
            extras = PageContextHolder.getCurrentParams() + mapOf(
                "strategy_id" to strategyId,
                "is_first_item" to isFirstItem.toFlag(),
                "visible_ms" to impressionDuration.coerceAtLeast(0L).toString(),
            ),
        )
    }

    fun feedItemSwipe(
        fromSongId: String,
        toSongId: String,
        direction: String,
        listenDuration: Long,
        actualListenMs: Long,
        reason: String,
    ): BusinessTelemetryEvent {
        // Only vertical swipes are accepted.
        require(direction in setOf("up", "down")) { "Failed requirement." }
        // The listen time appears twice: listenDuration clamped in c4 and actualListenMs clamped
        // in extras. reason is added with mapOf, so a blank reason is kept.
        return createEvent(
            eventId = "feed_item_swipe",
            type = EventType.Click,
            dimensions = toParamMap(
                1 to fromSongId,
                2 to toSongId,
                3 to direction,
                4 to listenDuration.coerceAtLeast(0L).toString(),
            ),
            extras = PageContextHolder.getCurrentParams() + mapOf(
                "listen_sec" to actualListenMs.coerceAtLeast(0L).toString(),
                "reason" to reason,
            ),
        )
    }

    fun feedRefresh(
        refreshType: String,
        oldRequestId: String,
        newRequestId: String,
    ): BusinessTelemetryEvent {
        // Only "pull_down" and "exhausted" are accepted here.
        require(refreshType in setOf("pull_down", "exhausted")) { "Failed requirement." }
        // The old and new request ids let the refresh link the feed_request events before and
        // after it.
        return createEvent(
            eventId = "feed_refresh",
            type = EventType.System,
            dimensions = toParamMap(1 to refreshType, 2 to oldRequestId, 3 to newRequestId),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun recommendImpression(
        moduleName: String,
        songId: String,
        rank: Int,
    ): BusinessTelemetryEvent {
        // moduleSongParams throws on a blank module name or song id before the event is built.
        return createEvent(
            eventId = "recommend_impression",
            type = EventType.Exposure,
            dimensions = moduleSongParams(moduleName, songId, rank),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun recommendClick(
        moduleName: String,
        songId: String,
        rank: Int,
        position: String,
    ): BusinessTelemetryEvent {
        // The position is checked before the shared slots are built.
        require(position in setOf("song", "hotspot")) {
            "Unsupported recommend_click position: $position"
        }
        // c4 is added after moduleSongParams, so the position is always present once it has passed
        // the check.
        return createEvent(
            eventId = "recommend_click",
            type = EventType.Click,
            dimensions = moduleSongParams(moduleName, songId, rank) + mapOf("c4" to position),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun hitMusicImpression(
        moduleName: String,
        songId: String,
        rank: Int,
    ): BusinessTelemetryEvent {
        return createEvent(
            eventId = "hit_music_impression",
            type = EventType.Exposure,
            dimensions = moduleSongParams(moduleName, songId, rank),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun hitMusicClick(
        moduleName: String,
        songId: String,
        rank: Int,
        position: String,
    ): BusinessTelemetryEvent {
        // The hit-music click accepts "song" or "play", not the "hotspot" allowed for
        // recommend_click.
        require(position in setOf("song", "play")) {
            "Unsupported hit_music_click position: $position"
        }
        // Same layout as recommend_click: module in c1, song in c2, clamped rank in c3 and
        // position in c4.
        return createEvent(
            eventId = "hit_music_click",
            type = EventType.Click,
            dimensions = moduleSongParams(moduleName, songId, rank) + mapOf("c4" to position),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    /**
     * The title impression has no dimensions, only page params.
     */
    fun hitMusicTitleImpression(): BusinessTelemetryEvent {
        return createEvent(
            eventId = "hit_music_title_impression",
            type = EventType.Exposure,
            dimensions = emptyMap(),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    /**
     * The title click has no dimensions, only page params.
     */
    fun hitMusicTitleClick(): BusinessTelemetryEvent {
        return createEvent(
            eventId = "hit_music_title_click",
            type = EventType.Click,
            dimensions = emptyMap(),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun activitiesImpression(
        activityId: String,
        rank: Int,
    ): BusinessTelemetryEvent {
        // rankedEntityParams throws on a blank activity id and clamps the rank to at least "1".
        return createEvent(
            eventId = "activities_impression",
            type = EventType.Exposure,
            dimensions = rankedEntityParams(activityId, rank),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun activitiesClick(
        activityId: String,
        rank: Int,
    ): BusinessTelemetryEvent {
        // The same shared slots as the impression, so a click matches its impression slot for
        // slot.
        return createEvent(
            eventId = "activities_click",
            type = EventType.Click,
            dimensions = rankedEntityParams(activityId, rank),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun popularTemplateImpression(
        templateId: String?,
        rank: Int,
    ): BusinessTelemetryEvent {
        // templateId may be null, and then only the clamped rank is left in c2.
        return createEvent(
            eventId = "popular_template_impression",
            type = EventType.Exposure,
            dimensions = toParamMap(1 to templateId, 2 to rank.coerceAtLeast(1).toString()),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun popularTemplateClick(
        templateId: String?,
        rank: Int,
    ): BusinessTelemetryEvent {
        // The click uses the same two slots as the popular-template impression.
        return createEvent(
            eventId = "popular_template_click",
            type = EventType.Click,
            dimensions = toParamMap(1 to templateId, 2 to rank.coerceAtLeast(1).toString()),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun createAction(action: String): BusinessTelemetryEvent {
        // The action goes in c2 without any check. A blank action leaves the event with no
        // dimensions.
        return createEvent(
            eventId = "create_action",
            type = EventType.Click,
            dimensions = toParamMap(2 to action),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun shareChannelImpression(
        songId: String,
        channel: String,
        surface: String,
    ): BusinessTelemetryEvent {
        // The channel is normalized and the surface is validated by ShareChannelValidator before
        // either enters a slot.
        return createEvent(
            eventId = "share_channel_impression",
            type = EventType.Exposure,
            dimensions = toParamMap(
                1 to songId,
                2 to ShareChannelValidator.normalizeChannel(channel),
                3 to ShareChannelValidator.validateSurface(surface),
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun shareChannelClick(
        songId: String,
        channel: String,
        surface: String,
    ): BusinessTelemetryEvent {
        // The click goes through the same channel and surface handling as the share-channel
        // impression.
        return createEvent(
            eventId = "share_channel_click",
            type = EventType.Click,
            dimensions = toParamMap(
                1 to songId,
                2 to ShareChannelValidator.normalizeChannel(channel),
                3 to ShareChannelValidator.validateSurface(surface),
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    fun shareLanding(
        shareId: String,
        channel: String,
        result: String,
        triggerSource: String?,
        triggerId: String?,
    ): BusinessTelemetryEvent {
        // The result must be one of the two outcomes. This event is an Exposure even though it
        // records a result.
        require(result in setOf("success", "fail")) { "Failed requirement." }
        // c3 is unused, and the channel goes in as given without ShareChannelValidator.
        return createEvent(
            eventId = "share_landing",
            type = EventType.Exposure,
            dimensions = toParamMap(
                1 to shareId,
                2 to channel,
                4 to result,
                5 to triggerSource,
                6 to triggerId,
            ),
            extras = PageContextHolder.getCurrentParams(),
        )
    }

    // The builders below are the names some callers use for events built above. Each one builds
    // the same event as the builder it calls, so an event has a single definition.

    fun loginShown(popupName: String): BusinessTelemetryEvent = popupShow(popupName)

    /**
     * The same close-reason set applies as for popup_close.
     */
    fun loginClose(popupName: String, closeReason: String): BusinessTelemetryEvent =
        popupClose(popupName, closeReason)

    /**
     * Produces login_action, with its trim and lowercase of the method.
     */
    fun loginMethodClick(action: String, method: String): BusinessTelemetryEvent = loginAction(action, method)

    /**
     * Produces a permission_result event with the same permission and result checks.
     */
    fun permissionRequest(
        permission: String,
        action: String,
        result: String,
        systemStatus: String,
    ): BusinessTelemetryEvent = permissionResult(permission, action, result, systemStatus)

    /**
     * Produces notification_center_action, so the same three actions are accepted.
     */
    fun messageCenterEvent(
        messageId: String,
        messageType: String,
        action: String,
        targetPage: String,
    ): BusinessTelemetryEvent = notificationCenterAction(messageId, messageType, action, targetPage)

    // Opening a sheet or panel is a panel_show; the panel name is checked by PanelNames.
    fun commentEvent(
        kind: String,
        targetId: String?,
        context: PageTelemetryContext?,
    ): BusinessTelemetryEvent = panelShow(panelName = kind, panelId = targetId, pageContext = context)

    /**
     * eventName becomes the panel name, so it must pass PanelNames.validate or the call throws.
     */
    fun interaction(
        eventName: String,
        songId: String?,
        context: PageTelemetryContext?,
    ): BusinessTelemetryEvent = panelShow(panelName = eventName, panelId = songId, pageContext = context)

    /**
     * The action string is used as the panel name and the song id as the panel id.
     */
    fun moreInteraction(
        action: String,
        songId: String?,
        sourcePage: PageTelemetryContext?,
    ): BusinessTelemetryEvent = panelShow(panelName = action, panelId = songId, pageContext = sourcePage)

    /**
     * source is the panel name, sourceId the panel id and track the page context.
     */
    fun playlistEntry(
        source: String,
        sourceId: String?,
        track: PageTelemetryContext?,
    ): BusinessTelemetryEvent = panelShow(panelName = source, panelId = sourceId, pageContext = track)

    /**
     * No templateId is passed, so for the prompt panel any context template_id is removed and none
     * is added.
     */
    fun promptEvent(
        panelName: String,
        songId: String?,
        pageContext: PageTelemetryContext?,
    ): BusinessTelemetryEvent = panelShow(panelName = panelName, panelId = songId, pageContext = pageContext)

    /**
     * A share start is recorded as a panel_show, with the song id as panel id.
     */
    fun shareStartEvent(
        panelName: String,
        songId: String?,
        pageContext: PageTelemetryContext?,
    ): BusinessTelemetryEvent = panelShow(panelName = panelName, panelId = songId, pageContext = pageContext)

    /**
     * The share duration is recorded as a panel_close, with the duration clamped and the close
     * reason in c7.
     */
    fun shareDurationEvent(
        panelName: String,
        songId: String?,
        durationMs: Long,
        closeReason: String,
        pageContext: PageTelemetryContext?,
    ): BusinessTelemetryEvent = panelClose(panelName, songId, durationMs, closeReason, pageContext)

    // A share is the song_action "share" with the share channel as its detail; the share id rides
    // along in extras so the landing on the other side can be matched to it.
    fun shareEvent(
        type: String,
        songId: String,
        pageId: String,
        channel: String,
        shareId: String,
    ): BusinessTelemetryEvent {
        // type becomes the song action and pageId the surface, so SongActionValidator must accept
        // that pair together with the channel.
        val event = songAction(songId = songId, action = type, surface = pageId, channel = channel)
        // copy keeps the id, type and dimensions. share_id is merged over the extras and dropped
        // when blank.
        return event.copy(extras = event.extras + toNamedParamMap("share_id" to shareId))
    }

    // A submitted comment is the comment_action "submit"; where it was sent from goes in extras.
    fun commentSubmit(
        songId: String,
        source: String,
        sourcePage: String?,
    ): BusinessTelemetryEvent {
        // "submit" goes through CommentActions.normalize. Gender, comment id and count are null,
        // so only c1 and c2 remain.
        val event = commentAction(songId, "submit", null, null, null)
        // source and source_page replace any page params with those names. A null or blank
        // sourcePage is left out.
        return event.copy(extras = event.extras + toNamedParamMap("source" to source, "source_page" to sourcePage))
    }

    /**
     * The name is the creation entry resolved by ShareSourceResolver, and the template id goes in
     * c2 as contentId.
     */
    fun createTemplateEvent(name: String, templateId: String?): BusinessTelemetryEvent =
        creationEntry(entry = name, contentId = templateId)

    // position is the 1-based rank the caller already computed.
    fun templateShown(templateId: String?, position: Int, source: String? = null): BusinessTelemetryEvent =
        templateImpression(templateId = templateId, rank = position, source = source)

    /**
     * Produces template_click, with position used as the rank and clamped to at least 1.
     */
    fun templateApplied(templateId: String?, position: Int): BusinessTelemetryEvent =
        templateClick(templateId = templateId, rank = position)

    // Hit music categories are its modules. index is the 0-based row, reported as the 1-based
    // rank. filePath is the same key as songId at the caller, and these events have no slot for it.
    fun hitMusicCategorySwitch(fromCategory: String, toCategory: String): BusinessTelemetryEvent =
        hitMusicModuleSwipe(fromCategory, toCategory)

    /**
     * index + 1 turns the 0-based row into a rank. Index 0 gives "1", and index -5 gives -4, which
     * is clamped to "1".
     */
    fun hitMusicSongImpression(
        category: String,
        songId: String,
        filePath: String?,
        index: Int,
    ): BusinessTelemetryEvent = hitMusicImpression(category, songId, index + 1)

    /**
     * A song click is recorded as a hit_music_click with position "song".
     */
    fun hitMusicSongClick(
        category: String,
        songId: String,
        filePath: String?,
        index: Int,
    ): BusinessTelemetryEvent = hitMusicClick(category, songId, index + 1, "song")

    /**
     * A play is recorded as a hit_music_click with position "play".
     */
    fun hitMusicPlay(
        category: String,
        songId: String,
        filePath: String?,
        index: Int,
    ): BusinessTelemetryEvent = hitMusicClick(category, songId, index + 1, "play")

    // Before the server accepts a submit there is no generation id yet, and
    // generation_submit_click has no slot for one.
    fun generationStart(
        generationId: String?,
        source: String,
        tags: String?,
        title: String?,
        model: String?,
    ): BusinessTelemetryEvent = generationSubmitClick(
        templateId = title,
        source = source,
        channel = tags,
        songId = null,
        sourceModule = model,
    )

    /**
     * Maps the arguments onto generation_submit_fail: tags become channel, errorCategory the fail
     * reason, title the template id and model the source module.
     */
    fun generationFailed(
        generationId: String?,
        source: String,
        tags: String?,
        errorCategory: String,
        title: String?,
        model: String?,
    ): BusinessTelemetryEvent = generationSubmitFail(
        generationId = generationId,
        source = source,
        channel = tags,
        failReason = errorCategory,
        templateId = title,
        sourceModule = model,
    )

    /**
     * Uses the default surface "creation_result", so the action must be valid there.
     */
    fun creationResultAction(creationId: String, songId: String?, action: String): BusinessTelemetryEvent =
        generationOutputAction(generationId = creationId, songId = songId, action = action)

    // The action on the output currently open, or null as in createGenerationSessionEvent.
    fun consumePending(songId: String?, action: String): BusinessTelemetryEvent? =
        createGenerationSessionEvent(songId, action)

    /**
     * The arguments are passed by position, so their order must stay the same as in
     * playerPlayAttempt.
     */
    fun playClick(
        songId: String,
        trigger: String,
        songIndex: String?,
        source: String,
        sessionId: String,
        startPositionMs: Long,
        templateId: String?,
        sourceModule: String?,
    ): BusinessTelemetryEvent = playerPlayAttempt(
        songId, trigger, songIndex, source, sessionId, startPositionMs, templateId, sourceModule,
    )

    /**
     * Positional pass-through: the order must match playerPlayStart.
     */
    fun playStart(
        songId: String,
        songIndex: String?,
        source: String,
        sessionId: String,
        prepareCostMs: Int,
        startPositionMs: Long,
        isForeground: Boolean,
        templateId: String?,
        sourceModule: String?,
    ): BusinessTelemetryEvent = playerPlayStart(
        songId, songIndex, source, sessionId, prepareCostMs, startPositionMs, isForeground, templateId, sourceModule,
    )

    /**
     * Positional pass-through: the order must match playerPlayError.
     */
    fun playError(
        songId: String,
        errorStage: String,
        errorCode: String,
        source: String,
        sessionId: String,
        isNetworkError: Boolean,
        bufferedPositionMs: Long,
        templateId: String?,
        sourceModule: String?,
    ): BusinessTelemetryEvent = playerPlayError(
        songId, errorStage, errorCode, source, sessionId, isNetworkError, bufferedPositionMs, templateId, sourceModule,
    )

    /**
     * Positional pass-through: the order must match playerListenSegment.
     */
    fun listenSegment(
        songId: String,
        segmentStartMs: Long,
        segmentEndMs: Long,
        totalListenMs: Long,
        source: String,
        sessionId: String,
        reason: String,
        isForeground: Boolean,
        templateId: String?,
        sourceModule: String?,
    ): BusinessTelemetryEvent = playerListenSegment(
        songId, segmentStartMs, segmentEndMs, totalListenMs, source, sessionId, reason, isForeground, templateId,
        sourceModule,
    )

    // A page other than popular_template without an explicit module reports itself; everything else reports "explore".
    private fun resolveSourceModule(sourcePage: String, sourceModule: String?): String {
        // Examples: ("home", null) gives "home"; ("home", "x") and ("popular_template", null) both
        // give "explore".
        if (sourcePage != "popular_template" && sourceModule == null) return sourcePage
        return "explore"
    }

    // Current page params without template/song ids, plus the resolved source module and template id.
    private fun buildCommonParams(
        sourcePage: String,
        templateId: String?,
        sourceModule: String?,
    ): Map<String, String> {
        // Drops any template_id or song_id from the page params, so stale page ids cannot slip
        // into playback events.
        val baseParams = PageContextHolder.getCurrentParams().filterKeys { key ->
            key != "template_id" && key != "song_id"
        }
        val attribution = buildMap<String, String> {
            // An explicit sourceModule wins. Without one, only the popular_template page gets
            // source_module "popular_template", and other pages get none.
            val resolvedModule = sourceModule ?: "popular_template".takeIf { sourcePage == "popular_template" }
            resolvedModule?.let { put("source_module", it) }
            templateId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("template_id", it) }
        }
        // The attribution map wins on key clashes. Only source_module can clash, because
        // template_id was removed from the base params.
        return baseParams + attribution
    }

    private fun rankedEntityParams(
        entityId: String,
        rank: Int,
    ): Map<String, String> {
        // A blank id throws. The rank is clamped so that 0 or negative ranks report "1".
        require(entityId.isNotBlank()) { "ranked entity id must not be blank" }
        return toParamMap(1 to entityId, 2 to rank.coerceAtLeast(1).toString())
    }

    private fun moduleSongParams(
        moduleName: String,
        songId: String,
        rank: Int,
    ): Map<String, String> {
        // Both ids must be non-blank, and the module name is checked first.
        require(moduleName.isNotBlank()) { "module_name must not be blank" }
        require(songId.isNotBlank()) { "song_id must not be blank" }
        return toParamMap(1 to moduleName, 2 to songId, 3 to rank.coerceAtLeast(1).toString())
    }

    private fun createEvent(
        eventId: String,
        type: EventType,
        dimensions: Map<String, String>,
        extras: Map<String, String>,
    ): BusinessTelemetryEvent {
        // Only wraps the four values, without further checks. Every builder goes through here.
        return BusinessTelemetryEvent(
            eventId = eventId,
            type = type,
            dimensions = dimensions,
            extras = extras,
        )
    }

    // Trimmed string form of the value, or null when it is null or empty.
    private fun normalizeValue(value: Any?): String? {
        // Works on any type through toString: 0 gives "0" and is kept, while " " gives null.
        return value?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun toParamMap(vararg pairs: Pair<Int, Any?>): Map<String, String> {
        // Example: (1 to "a", 2 to null, 3 to " ") gives {c1=a}. LinkedHashMap keeps argument
        // order, and if an index appears twice the later value wins.
        return pairs.mapNotNull { (index, value) ->
            normalizeValue(value)?.let { "c$index" to it }
        }.toMap(LinkedHashMap())
    }

    private fun toNamedParamMap(vararg pairs: Pair<String, String?>): Map<String, String> {
        // Works like toParamMap but keeps the given key names, and drops null or blank values in
        // the same way.
        return pairs.mapNotNull { (key, value) ->
            normalizeValue(value)?.let { key to it }
        }.toMap(LinkedHashMap())
    }

    /**
     * The single Boolean encoding used for every flag dimension and extra in this object.
     */
    private fun Boolean.toFlag(): String = if (this) "1" else "0"

}
