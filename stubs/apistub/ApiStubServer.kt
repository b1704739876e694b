// Stand-in for the app's REST API server (base URL https://api.example/ in app/AppServices.kt): a
// small working server on loopback that keeps its state in memory and answers the auth and user
// endpoints the app calls (app/auth/data/AuthRemoteDataSource.kt, app/profile/ProfileRepository2.kt),
// with the envelope those parse: {"success", "code", "message", "data"}.
//
//   POST api/v1/auth/sms/send        {phone, countryCode}            -> data {cooldownSeconds}
//   POST api/v1/auth/sms/login       {phone, countryCode, password}  -> data {user, token, isNewUser}
//   POST api/v1/auth/token/refresh   header X-Refresh-Token          -> data {accessToken, refreshToken, expiresIn}
//   POST api/v1/auth/logout          bearer                          -> success
//   POST api/v1/auth/google/mobile-login, apple/mobile-login         -> not available
//   POST api/v1/user/deactivate      bearer                          -> data {deleted: false}
//   POST api/v1/user/reactivate      header X-Reactivate-Token       -> data {user, token, isNewUser}
//   GET/PATCH api/v1/user/profile    bearer                          -> data {userId, nickname, avatarUrl, ...}
//   GET api/v1/feed/sections/HOME    ?cursor&limit&tag               -> data {feed {items: [song], nextCursor, hasMore}}
//   GET api/v1/feed/recommendations  same page as the Home feed
//   POST api/v1/song/batch-get-for-display {songIds}                 -> data {songs: [{bizId, title, lyrics, timedLyrics, ...}]}
//   POST|DELETE api/v1/community/songs/{id}/likes                    -> data {liked, likeCount}
//   POST|DELETE api/v1/community/songs/{id}/dislikes                 -> data {disliked}
//   GET|POST|DELETE api/v1/community/songs/{id}/collections          -> data {collected}
//   GET api/v1/community/songs/{id}/interaction-summary              -> data {stats, liked, disliked}
//   POST api/v1/community/songs/{id}/plays {source, deviceId}        -> success
//   GET api/v1/community/playlists/{id}/songs                        -> data {playlistId, title, items, ...}
//   GET api/v1/community/songs/{id}/shares ?channel                  -> data {landingUrlTemplate, params {songBizId, shareId}}
//   GET media/audio/{songId}.wav     a tone the server makes for the song (TONE_SECONDS long)
//   GET media/cover/{songId}.png     a cover of one colour the server makes for the song
//
// No SMS is sent: the code made for each sms/send is read back with lastCode(phone). A wrong code is
// refused with code 40001, an expired or used one with 40002 (HTTP 200, success false; the app shows
// the message). Logging in to an account pending deletion is refused with code 40302 and data
// {reactivateToken, remainingDays}, which the app maps to AppError.AccountDeactivated. A missing,
// unknown or expired access token gets HTTP 401. Access tokens live accessTokenLifetimeSeconds.
// Songs are the ones added with addSong, newest first; a song the account disliked leaves its feed.
// Playlists added with addPlaylist are the Home section's rank slots (Explore), with their songs.
package apistub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class ApiStubServer(
    /** Lifetime of an issued access token; short values let a test reach token/refresh. */
    @Volatile var accessTokenLifetimeSeconds: Long = 3_600L,
    /** How long an SMS code can be used. */
    @Volatile var codeLifetimeSeconds: Long = 300L,
    /** Cooldown the server tells the app to wait before asking for another code. */
    @Volatile var cooldownSeconds: Int = 60,
    /** Days an account stays pending deletion after deactivate. */
    @Volatile var deletionGraceDays: Int = 15,
    private val clock: () -> Long = System::currentTimeMillis,
) : AutoCloseable {

    private class SmsCode(val code: String, val expiresAt: Long)

    private class Account(
        val id: Long,
        val countryCode: String,
        val phone: String,
        var nickname: String,
        var avatarUrl: String = "",
        var downloadWatermark: Boolean = false,
        var downloadWatermarkExpireAt: Long = 0L,
        var deactivatedAt: Long? = null,
    )

    private class AccessGrant(val userId: Long, val expiresAt: Long)

    private class Song(val id: String, val title: String, val artist: String, val lyrics: List<String>) {
        val likes = HashSet<Long>()
        val dislikes = HashSet<Long>()
        val collectors = HashSet<Long>()
        var plays = 0
    }

    private class Playlist(val id: String, val title: String, val songIds: List<String>)

    private val lock = Any()
    private val random = SecureRandom()
    private val nextUserId = AtomicLong(10_001L)
    private val json = Json { ignoreUnknownKeys = true }

    /** Keyed by "countryCode:phone", as the app sends them. */
    private val codes = HashMap<String, SmsCode>()
    private val accounts = HashMap<String, Account>()
    private val accessTokens = HashMap<String, AccessGrant>()
    private val refreshTokens = HashMap<String, Long>()
    private val reactivateTokens = HashMap<String, Long>()
    private val songs = ArrayList<Song>()
    private val playlists = ArrayList<Playlist>()

    private var server: HttpServer? = null

    /** Starts listening on 127.0.0.1 at a free port; returns this server. */
    fun start(): ApiStubServer {
        synchronized(lock) {
            if (server != null) return this
            val created = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            created.createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            created.start()
            server = created
        }
        return this
    }

    /** The port the server listens on (after [start]). */
    val port: Int
        get() = checkNotNull(server) { "ApiStubServer.start() must be called first" }.address.port

    /** Base URL to give the app, with the trailing slash its relative paths need. */
    val baseUrl: String
        get() = "http://127.0.0.1:$port/"

    override fun close() {
        synchronized(lock) {
            server?.stop(0)
            server = null
        }
    }

    /**
     * The last code made for [phone], or null. [phone] may be the national number ("13800000000"),
     * the full number ("+8613800000000") or the app's "86:13800000000".
     */
    fun lastCode(phone: String): String? = synchronized(lock) {
        val digits = phone.filter { it.isDigit() }
        codes.entries.firstOrNull { (key, _) ->
            val (cc, national) = key.split(":", limit = 2)
            national == digits || cc + national == digits
        }?.value?.code
    }

    /**
     * Adds a song by [artist] with a tone and a cover of its own; it heads the feed. Its [lyrics]
     * lines are timed evenly over the tone. Returns its id.
     */
    fun addSong(title: String, artist: String, lyrics: List<String> = emptyList()): String = synchronized(lock) {
        Song("song-${songs.size + 1}", title, artist, lyrics).also { songs.add(0, it) }.id
    }

    /** Adds a playlist of the songs [songIds], in that order. Returns its id. */
    fun addPlaylist(title: String, songIds: List<String>): String = synchronized(lock) {
        Playlist("playlist-${playlists.size + 1}", title, songIds).also { playlists.add(it) }.id
    }

    /** Like count and play count of a song. */
    fun songStats(songId: String): Pair<Int, Int> = synchronized(lock) { song(songId).let { it.likes.size to it.plays } }

    /** Ids of the accounts created so far, keyed by "countryCode:phone". */
    fun accountIds(): Map<String, Long> = synchronized(lock) { accounts.mapValues { it.value.id } }

    /** Every request served, as "METHOD /path", oldest first. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val method = exchange.requestMethod.uppercase()
        requests += "$method $path"
        if (method == "GET" && path.startsWith("/media/audio/")) return serveTone(exchange, path.removePrefix("/media/audio/").removeSuffix(".wav"))
        if (method == "GET" && path.startsWith("/media/cover/")) return serveCover(exchange, path.removePrefix("/media/cover/").removeSuffix(".png"))
        val reply: Reply = try {
            synchronized(lock) { route(method, path, exchange) }
        } catch (e: Exception) {
            Reply(400, failure("40000", "Bad request: ${e.message}"))
        }
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private class Reply(val status: Int, val body: JsonObject)

    private fun route(method: String, path: String, exchange: HttpExchange): Reply = when ("$method $path") {
        "POST /api/v1/auth/sms/send" -> sendCode(readBody(exchange))
        "POST /api/v1/auth/sms/login" -> smsLogin(readBody(exchange))
        "POST /api/v1/auth/token/refresh" -> refresh(exchange.requestHeaders.getFirst("X-Refresh-Token"))
        "POST /api/v1/auth/logout" -> withAccount(exchange) { account, token -> logout(account, token) }
        "POST /api/v1/auth/google/mobile-login" -> Reply(200, failure("40400", "Google sign-in is not available"))
        "POST /api/v1/auth/apple/mobile-login" -> Reply(200, failure("40400", "Apple sign-in is not available"))
        "POST /api/v1/user/deactivate" -> withAccount(exchange) { account, _ -> deactivate(account) }
        "POST /api/v1/user/reactivate" -> reactivate(exchange.requestHeaders.getFirst("X-Reactivate-Token"))
        "GET /api/v1/user/profile" -> withAccount(exchange) { account, _ -> Reply(200, success(profileJson(account))) }
        "PATCH /api/v1/user/profile" -> {
            val body = readBody(exchange)
            withAccount(exchange) { account, _ -> updateProfile(account, body) }
        }
        "GET /api/v1/feed/sections/HOME", "GET /api/v1/feed/recommendations" -> feed(exchange)
        "POST /api/v1/song/batch-get-for-display" -> songsForDisplay(readBody(exchange))
        else -> songRoute(method, path, exchange) ?: shareRoute(method, path, exchange) ?: Reply(404, failure("404", "No such endpoint: $method $path"))
    }

    /** The community song and playlist endpoints, keyed by the id in the path. */
    private fun songRoute(method: String, path: String, exchange: HttpExchange): Reply? {
        Regex("/api/v1/community/playlists/([^/]+)/songs").matchEntire(path)?.let { match ->
            val playlist = playlists.first { it.id == match.groupValues[1] }
            val viewer = viewerId(exchange)
            return Reply(200, success(buildJsonObject {
                put("playlistId", playlist.id)
                put("title", playlist.title)
                put("songCount", playlist.songIds.size)
                put("items", JsonArray(playlist.songIds.map { songJson(song(it), viewer) }))
                put("hasMore", false)
            }))
        }
        val match = Regex("/api/v1/community/songs/([^/]+)/([a-z-]+)").matchEntire(path) ?: return null
        val song = song(match.groupValues[1])
        val action = match.groupValues[2]
        if (action == "interaction-summary") {
            val viewer = viewerId(exchange)
            return Reply(200, success(buildJsonObject {
                put("stats", statsJson(song))
                put("liked", viewer in song.likes)
                put("disliked", viewer in song.dislikes)
            }))
        }
        if (action == "plays" && method == "POST") {
            song.plays++
            return Reply(200, success(JsonNull))
        }
        val (set, key) = when (action) {
            "likes" -> song.likes to "liked"
            "dislikes" -> song.dislikes to "disliked"
            "collections" -> song.collectors to "collected"
            else -> return null
        }
        return withAccount(exchange) { account, _ ->
            when (method) {
                "POST" -> set.add(account.id)
                "DELETE" -> set.remove(account.id)
            }
            Reply(200, success(buildJsonObject {
                put(key, account.id in set)
                if (action == "likes") put("likeCount", set.size)
            }))
        }
    }

    private fun song(id: String): Song = songs.first { it.id == id }

    /** The account of the request's bearer token, if it has a valid one. */
    private fun viewerId(exchange: HttpExchange): Long? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        return accessTokens[token]?.takeIf { it.expiresAt > clock() }?.userId
    }

    private fun songsForDisplay(body: JsonObject): Reply {
        val ids = (body["songIds"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val lineMs = { song: Song -> TONE_SECONDS * 1000L / song.lyrics.size.coerceAtLeast(1) }
        return Reply(200, success(buildJsonObject {
            put("songs", JsonArray(ids.mapNotNull { id -> songs.firstOrNull { it.id == id } }.map { song ->
                buildJsonObject {
                    put("bizId", song.id)
                    put("title", song.title)
                    put("lyrics", song.lyrics.joinToString("\n"))
                    put("coverUrl", "${baseUrl}media/cover/${song.id}.png")
                    put("audioUrl", "${baseUrl}media/audio/${song.id}.wav")
                    put("durationMs", TONE_SECONDS * 1000L)
                    put("creator", buildJsonObject { put("nickname", song.artist) })
                    put("timedLyrics", JsonArray(song.lyrics.mapIndexed { i, line ->
                        buildJsonObject {
                            put("startMs", i * lineMs(song))
                            put("endMs", (i + 1) * lineMs(song))
                            put("text", line)
                        }
                    }))
                }
            }))
        }))
    }

    private fun statsJson(song: Song): JsonObject = buildJsonObject {
        put("playCount", song.plays)
        put("likeCount", song.likes.size)
        put("commentCount", 0)
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
        }

    /** A page of songs from the cursor (an offset). */
    private fun feed(exchange: HttpExchange): Reply {
        val params = query(exchange)
        val viewer = viewerId(exchange)
        val listed = songs.filter { viewer !in it.dislikes }
        val from = params["cursor"]?.toIntOrNull() ?: 0
        val page = listed.drop(from).take(params["limit"]?.toIntOrNull() ?: 20)
        val next = from + page.size
        return Reply(200, success(buildJsonObject {
            put("feed", buildJsonObject {
                put("items", JsonArray(page.map { songJson(it, viewer) }))
                put("nextCursor", if (next < listed.size) next.toString() else "")
                put("hasMore", next < listed.size)
            })
            put("slots", JsonArray(playlists.mapIndexed { i, playlist ->
                buildJsonObject {
                    put("slotId", "slot-${playlist.id}")
                    put("moduleType", "RANK")
                    put("refId", playlist.id)
                    put("title", playlist.title)
                    put("songCount", playlist.songIds.size)
                    put("sortOrder", i)
                    put("previewSongs", JsonArray(playlist.songIds.map { songJson(song(it), viewer) }))
                }
            }))
        }))
    }

    private fun songJson(song: Song, viewer: Long?): JsonObject = buildJsonObject {
        put("songId", song.id)
        put("title", song.title)
        put("coverUrl", "${baseUrl}media/cover/${song.id}.png")
        put("audioUrl", "${baseUrl}media/audio/${song.id}.wav")
        put("durationMs", TONE_SECONDS * 1000L)
        put("author", buildJsonObject { put("nickname", song.artist) })
        put("stats", statsJson(song))
        put("liked", viewer in song.likes)
        put("disliked", viewer in song.dislikes)
    }

    /** A PNG cover of one colour that follows the song. */
    private fun serveCover(exchange: HttpExchange, songId: String) {
        val index = synchronized(lock) { songs.indexOfFirst { it.id == songId } }
        if (index < 0) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val image = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val rgb = java.awt.Color.HSBtoRGB(index * 0.17f % 1f, 0.6f, 0.8f)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, rgb)
        val bytes = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A mono 16-bit WAV tone whose pitch follows the song, so each song sounds apart. */
    private fun serveTone(exchange: HttpExchange, songId: String) {
        val index = synchronized(lock) { songs.indexOfFirst { it.id == songId } }
        if (index < 0) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        // 8-bit mono at 8 kHz keeps the file small for its length.
        val rate = 8_000
        val samples = rate * TONE_SECONDS
        val hz = 440.0 * Math.pow(2.0, index / 12.0)
        val data = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVE".toByteArray())
        data.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
        data.put("data".toByteArray()).putInt(samples)
        for (i in 0 until samples) data.put((128 + Math.sin(2 * Math.PI * hz * i / rate) * 40).toInt().toByte())
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        exchange.sendResponseHeaders(200, data.capacity().toLong())
        exchange.responseBody.write(data.array())
    }

    private fun sendCode(body: JsonObject): Reply {
        val phone = body.string("phone").filter { it.isDigit() }
        val countryCode = (body.stringOrNull("countryCode") ?: body.stringOrNull("phoneCountryCode") ?: "86")
            .filter { it.isDigit() }
        if (phone.isEmpty()) return Reply(200, failure("40003", "Phone number is required"))
        val code = (0 until 6).map { random.nextInt(10) }.joinToString("")
        codes["$countryCode:$phone"] = SmsCode(code, clock() + codeLifetimeSeconds * 1000L)
        return Reply(200, success(buildJsonObject { put("cooldownSeconds", cooldownSeconds) }))
    }

    private fun smsLogin(body: JsonObject): Reply {
        val phone = body.string("phone").filter { it.isDigit() }
        val countryCode = (body.stringOrNull("countryCode") ?: "86").filter { it.isDigit() }
        val key = "$countryCode:$phone"
        val sent = codes[key]
        val given = body.stringOrNull("password") ?: body.stringOrNull("code") ?: ""
        if (sent == null || sent.expiresAt <= clock()) {
            codes.remove(key)
            return Reply(200, failure("40002", "The verification code has expired, request a new one"))
        }
        if (given != sent.code) return Reply(200, failure("40001", "The verification code is wrong"))
        codes.remove(key)

        val existing = accounts[key]
        val account = existing ?: Account(
            id = nextUserId.getAndIncrement(),
            countryCode = countryCode,
            phone = phone,
            nickname = "User${phone.takeLast(4)}",
        ).also { accounts[key] = it }
        val deactivatedAt = account.deactivatedAt
        if (deactivatedAt != null) {
            val token = newToken("rt")
            reactivateTokens[token] = account.id
            return Reply(
                200,
                buildJsonObject {
                    put("success", false)
                    put("code", "40302")
                    put("message", "The account is pending deletion")
                    put("data", buildJsonObject {
                        put("reactivateToken", token)
                        put("remainingDays", remainingDays(deactivatedAt))
                    })
                },
            )
        }
        return Reply(200, success(loginData(account, isNewUser = existing == null)))
    }

    private fun refresh(refreshToken: String?): Reply {
        val userId = refreshToken?.let { refreshTokens.remove(it) }
        val account = userId?.let { id -> accounts.values.firstOrNull { it.id == id } }
        if (account == null || account.deactivatedAt != null) {
            return Reply(401, failure("401", "Invalid refresh token"))
        }
        return Reply(200, success(issueTokens(account)))
    }

    private fun logout(account: Account, accessToken: String): Reply {
        accessTokens.remove(accessToken)
        refreshTokens.values.removeAll { it == account.id }
        return Reply(200, success(JsonNull))
    }

    private fun deactivate(account: Account): Reply {
        account.deactivatedAt = clock()
        accessTokens.values.removeAll { it.userId == account.id }
        refreshTokens.values.removeAll { it == account.id }
        return Reply(200, success(buildJsonObject { put("deleted", false) }))
    }

    private fun reactivate(token: String?): Reply {
        val userId = token?.let { reactivateTokens.remove(it) }
        val account = userId?.let { id -> accounts.values.firstOrNull { it.id == id } }
            ?: return Reply(200, failure("40303", "The reactivation token is invalid"))
        account.deactivatedAt = null
        return Reply(200, success(loginData(account, isNewUser = false)))
    }

    private fun updateProfile(account: Account, body: JsonObject): Reply {
        body.stringOrNull("nickname")?.let { account.nickname = it }
        body.stringOrNull("avatarUrl")?.let { account.avatarUrl = it }
        (body["downloadWatermark"] as? JsonPrimitive)?.booleanOrNull?.let { account.downloadWatermark = it }
        (body["downloadWatermarkExpireAt"] as? JsonPrimitive)?.longOrNull?.let { account.downloadWatermarkExpireAt = it }
        return Reply(200, success(profileJson(account)))
    }

    /** Runs [block] for the account of the request's bearer token, or answers 401. */
    private fun withAccount(exchange: HttpExchange, block: (Account, String) -> Reply): Reply {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: return Reply(401, failure("401", "Unauthorized"))
        val grant = accessTokens[token]
        if (grant != null && grant.expiresAt <= clock()) accessTokens.remove(token)
        val account = grant?.takeIf { it.expiresAt > clock() }
            ?.let { g -> accounts.values.firstOrNull { it.id == g.userId && it.deactivatedAt == null } }
            ?: return Reply(401, failure("401", "Unauthorized"))
        return block(account, token)
    }

    private fun loginData(account: Account, isNewUser: Boolean): JsonObject = buildJsonObject {
        put("user", buildJsonObject {
            put("id", account.id)
            put("nickname", account.nickname)
            put("avatarUrl", account.avatarUrl)
        })
        put("token", issueTokens(account))
        put("isNewUser", isNewUser)
    }

    private fun issueTokens(account: Account): JsonObject {
        val access = newToken("at")
        val refresh = newToken("rf")
        accessTokens[access] = AccessGrant(account.id, clock() + accessTokenLifetimeSeconds * 1000L)
        refreshTokens[refresh] = account.id
        return buildJsonObject {
            put("accessToken", access)
            put("refreshToken", refresh)
            put("expiresIn", accessTokenLifetimeSeconds)
        }
    }

    private fun profileJson(account: Account): JsonObject = buildJsonObject {
        put("userId", account.id.toString())
        put("nickname", account.nickname)
        put("avatarUrl", account.avatarUrl)
        put("phone", account.phone)
        put("downloadWatermark", account.downloadWatermark)
        put("downloadWatermarkExpireAt", account.downloadWatermarkExpireAt)
    }

    private fun remainingDays(deactivatedAt: Long): Int {
        val elapsedDays = ((clock() - deactivatedAt) / 86_400_000L).toInt()
        return (deletionGraceDays - elapsedDays).coerceAtLeast(0)
    }

    private fun newToken(prefix: String): String {
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        return prefix + "_" + bytes.joinToString("") { "%02x".format(it) }
    }

    private fun readBody(exchange: HttpExchange): JsonObject {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text).jsonObject
    }

    private fun success(data: JsonElement): JsonObject = buildJsonObject {
        put("success", true)
        put("code", "0")
        put("message", "ok")
        put("data", data)
    }

    private fun failure(code: String, message: String): JsonObject = buildJsonObject {
        put("success", false)
        put("code", code)
        put("message", message)
        put("data", JsonNull)
    }

    private fun JsonObject.stringOrNull(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.string(name: String): String = stringOrNull(name) ?: ""

    // Sharing (J57, J58): each share made is recorded with its channel and gets an id of its own.
    private class Share(val id: String, val songId: String, val channel: String, val userId: Long?)

    private val shares = ArrayList<Share>()

    /** Channels of the shares made of [songId], oldest first. */
    fun shareChannels(songId: String): List<String> = synchronized(lock) { shares.filter { it.songId == songId }.map { it.channel } }

    private fun shareRoute(method: String, path: String, exchange: HttpExchange): Reply? {
        val songId = Regex("/api/v1/community/songs/([^/]+)/shares").matchEntire(path)?.groupValues?.get(1) ?: return null
        if (method != "GET") return null
        val share = Share("share-${shares.size + 1}", song(songId).id, query(exchange)["channel"].orEmpty(), viewerId(exchange))
        shares += share
        return Reply(200, success(buildJsonObject {
            put("landingUrlTemplate", "/share/song/{songBizId}?shareId={shareId}")
            put("params", buildJsonObject {
                put("songBizId", share.songId)
                put("shareId", share.id)
            })
        }))
    }

    private companion object {
        /** Long enough that the host, whose audio output takes samples faster than real time, plays a song for a while. */
        const val TONE_SECONDS = 600
    }
}
