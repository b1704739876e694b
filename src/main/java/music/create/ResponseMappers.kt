/*
 * Turns raw JSON and generation domain objects into the create module's models. Public entry
 * points only forward to private mappers. Domain mapping copies fields one-for-one. The JSON path
 * checks each field's type and drops blank values. Query maps and reference lists come back as
 * null instead of empty, so callers can skip sending them. Status strings are trimmed and
 * uppercased before matching.
 */
package music.create

import kotlinx.serialization.json.longOrNull

/** 纯函数响应映射：字段聚合、枚举解析、字符串提取。零 I/O。 */
internal object ResponseMappers {

    fun parseVersionDetail(json: kotlinx.serialization.json.JsonElement?): music.create.GenerationModelVersion? {
        return parseVersionEntity(json)
    }

    fun parseJobDetail(domain: music.create.GenerationDetailDomain): music.create.MyGeneration {
        return toJobDetail(domain)
    }

    fun parseTrackDetail(domain: music.create.GenerationSongDomain): music.create.GenerationSong {
        return toTrackDetail(domain)
    }

    fun parseReferenceList(list: List<CreateReferenceAudio>): List<RefAudioBody>? {
        return toReferenceItems(list)
    }

    fun buildVersionParams(
        versionId: String?,
        templateBizId: String?,
        omitTemplate: Boolean,
    ): Map<String, String>? {
        // Both values are trimmed, and blank ones are omitted. omitTemplate suppresses
        // templateBizId even when it is set. Example: versionId " 3 ", templateBizId "t1" and
        // omitTemplate true give {versionId=3}.
        val query = buildMap {
            versionId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("versionId", it) }
            if (!omitTemplate) {
                templateBizId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("templateBizId", it) }
            }
        }
        // If neither key was added, the result is null, not an empty map.
        return query.takeIf { it.isNotEmpty() }
    }

    fun parseTaskStatus(value: String?): music.create.TaskStatus {
        // Example: " cancelled " becomes CANCELLED and maps to Cancelled, the same as CANCELED.
        // Null, empty or any unlisted text yields Unknown and does not throw.
        return when (value?.trim()?.uppercase()) {
            "PENDING" -> music.create.TaskStatus.Pending
            "RUNNING" -> music.create.TaskStatus.Running
            "PARTIAL" -> music.create.TaskStatus.Partial
            "COMPLETED" -> music.create.TaskStatus.Completed
            "CANCELED", "CANCELLED" -> music.create.TaskStatus.Cancelled
            "FAILED" -> music.create.TaskStatus.Failed
            else -> music.create.TaskStatus.Unknown
        }
    }

    /**
     * Only JSON string primitives count. Numbers, booleans, JsonNull, objects and arrays all give
     * null. A string that is empty after trimming also gives null, and any other string is
     * returned trimmed.
     */
    private fun kotlinx.serialization.json.JsonElement?.asNonBlankString(): String? {
        val primitive = this as? kotlinx.serialization.json.JsonPrimitive ?: return null
        if (!primitive.isString) return null
        return primitive.content.trim().takeIf { it.isNotEmpty() }
    }

    private fun parseVersionEntity(json: kotlinx.serialization.json.JsonElement?): music.create.GenerationModelVersion? {
        val obj = json as? kotlinx.serialization.json.JsonObject ?: return null
        // A missing or blank versionId rejects the whole entry. So does any status other than
        // exactly ONLINE or ACTIVE; the status check is case-sensitive and applied after trimming.
        val versionId = obj["versionId"].asNonBlankString() ?: return null
        // 仅接受在线或启用状态的版本
        val status = obj["status"].asNonBlankString()
            ?.takeIf { it == "ONLINE" || it == "ACTIVE" }
            ?: return null
        // Optional text fields become null when absent, non-string or blank, but they never abort
        // parsing.
        val displayName = obj["displayName"]?.asNonBlankString()
        val configEnv = obj["configEnv"]?.asNonBlankString()
        val stagesObj = obj["stages"] as? kotlinx.serialization.json.JsonObject
        // A stage entry is kept only if its trimmed key is non-empty and its value is a non-blank
        // string. A missing or non-object stages value yields an empty list.
        val stages = stagesObj
            ?.mapNotNull { (key, value) ->
                val skey = key.trim()
                val sval = value.asNonBlankString()
                if (skey.isEmpty() || sval == null) null else StageEntry(skey, sval)
            }
            ?: emptyList()
        val parentVersionId = obj["parentVersionId"]?.asNonBlankString()
        val changelogArr = obj["changelog"] as? kotlinx.serialization.json.JsonArray
        // Non-string or blank changelog items are dropped one by one. A missing or non-array
        // changelog yields an empty list.
        val changelog = changelogArr
            ?.mapNotNull { it.asNonBlankString() }
            ?: emptyList()
        val owner = obj["owner"]?.asNonBlankString()
        val remark = obj["remark"]?.asNonBlankString()
        // Content that does not parse as a whole Long, such as a fraction, leaves the timestamp
        // null. A non-primitive value does the same.
        val createdAtMs = (obj["gmtCreate"] as? kotlinx.serialization.json.JsonPrimitive)
            ?.longOrNull
        val modifiedAtMs = (obj["gmtModified"] as? kotlinx.serialization.json.JsonPrimitive)
            ?.longOrNull
        return music.create.GenerationModelVersion(
            configEnv = configEnv,
            versionId = versionId,
            stages = stages,
            parentVersionId = parentVersionId,
            changelog = changelog,
            status = status,
            owner = owner,
            remark = remark,
            createdAtMs = createdAtMs,
            modifiedAtMs = modifiedAtMs,
            displayName = displayName,
        )
    }

    /**
     * Each nested song goes through toTrackDetail, so job details and single-track details share
     * one song mapping.
     */
    private fun toJobDetail(domain: music.create.GenerationDetailDomain): music.create.MyGeneration {
        return music.create.MyGeneration(
            generationId = domain.generationId,
            prompt = domain.prompt,
            status = domain.status,
            batchSize = domain.batchSize,
            createdAtMs = domain.createdAtMs,
            songs = domain.songs.map(::toTrackDetail),
            submitMode = domain.submitMode,
        )
    }

    /**
     * Straight copy of every field, except that the domain's statusCode fills the status property.
     */
    private fun toTrackDetail(song: music.create.GenerationSongDomain): music.create.GenerationSong {
        return music.create.GenerationSong(
            bizId = song.bizId,
            title = song.title,
            status = song.statusCode,
            audioUrl = song.audioUrl,
            coverUrl = song.coverUrl,
            durationMs = song.durationMs,
            tags = song.tags,
            streamUrl = song.streamUrl,
            trigger = song.trigger,
            timedLyrics = song.timedLyrics,
            instrumental = song.instrumental,
            lyrics = song.lyrics,
            customMode = song.customMode,
            refAudios = song.refAudios,
            errorCode = song.errorCode,
            visible = song.visible,
            liked = song.liked,
            disliked = song.disliked,
            collected = song.collected,
            playCount = song.playCount,
            likeCount = song.likeCount,
            prompt = song.prompt,
            takenDown = song.takenDown,
        )
    }

    private fun toReferenceItems(list: List<CreateReferenceAudio>): List<RefAudioBody>? {
        // songId wins over mediaId: an audio that has both sends only songId, and one with neither
        // id is dropped. Example: [{songId "s"}, {mediaId " "}] yields one item.
        val items = list.mapNotNull { audio ->
            when {
                !audio.songId.isNullOrBlank() -> RefAudioBody(
                    ref = audio.ref,
                    songId = audio.songId,
                )
                !audio.mediaId.isNullOrBlank() -> RefAudioBody(
                    ref = audio.ref,
                    mediaId = audio.mediaId,
                )
                else -> null
            }
        }
        // An empty input, or one where every audio was dropped, returns null.
        return items.takeIf { it.isNotEmpty() }
    }
}
