package music.create

import io.ktor.http.encodeURLPathPart

object SongStreamUrlBuilder {
    /** Returns the direct audio URL if present, otherwise the stream endpoint while the song is streaming. */
    fun resolveStreamUrl(songId: String, status: String?, audioUrl: String?, baseUrl: String?): String? {
        val direct = audioUrl?.trim()
        if (!direct.isNullOrEmpty()) return direct
        val s = StatusMapper.toStatus(status)
        // Without a direct URL, only a Streaming song gets the endpoint.
        if (s != GenerationSongStatus.Streaming) return null
        val id = songId.trim()
        if (id.isEmpty()) return null
        val base = baseUrl?.trim()?.trimEnd('/')
        if (base.isNullOrEmpty()) return null
        // Trailing slashes are already stripped, so "x/" becomes "x/api" and "x/api/" stays
        // "x/api".
        val apiBase = if (base.endsWith("/api")) base else "$base/api"
        val encodedId = id.encodeURLPathPart()
        return "$apiBase/v1/song/$encodedId/stream-audio"
    }
}
