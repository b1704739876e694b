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
//   GET media/audio/{songId}.wav     a one-second tone the server makes for the song
//
// No SMS is sent: the code made for each sms/send is read back with lastCode(phone). A wrong code is
// refused with code 40001, an expired or used one with 40002 (HTTP 200, success false; the app shows
// the message). Logging in to an account pending deletion is refused with code 40302 and data
// {reactivateToken, remainingDays}, which the app maps to AppError.AccountDeactivated. A missing,
// unknown or expired access token gets HTTP 401. Access tokens live accessTokenLifetimeSeconds.
// Songs are the ones added with addSong, newest first.
//
// Creation (music/create/CreationHomeApi.kt, GenerationApi.kt, app/profile/SongRepository.kt):
//   POST api/v1/creation-home/enter     bearer                          -> data {templates: [{templateId, title, prompt, musicMode}]}
//   GET api/v1/suggestion/get         ?bubbleMode=vocal|instruction   -> data {prompts: [{prompt, musicMode}]}
//   POST api/v1/lyrics                {prompt, mode}                  -> data {taskId, status}
//   GET api/v1/lyrics/{taskId}                                        -> data {taskId, status, title, lyrics}
//   POST api/v1/song/batch-get-for-display {songIds}                  -> data {songs: [{bizId, title, prompt, lyrics, instrumental, ...}]}
//   POST api/v1/credits/query          bearer                          -> data balance (the account's credits)
//   POST api/v1/credits/overview       bearer                          -> data {totalPoints, freeCredits, ...}
//   POST api/v1/generation/price        {prompt, batchSize, ...}        -> data {price, originalPrice}
//   POST api/v1/generation/create       {prompt, batchSize, lyrics, instrumental, ...} -> data {generationId, songIds, status}
//   POST api/v1/generation/stream/submit  as create                     -> data {..., created: true}
//   POST api/v1/generation/batch-get    {generationIds}                 -> data {items: [generation with songs]}
//   POST api/v1/generation/list-mine    {status, cursor, limit}         -> data {items, nextCursor}
//   POST api/v1/song/list-mine          {status, visible, cursor, limit} -> data {items: [song], nextCursor}
// Templates are the ones added with addTemplate, prompt suggestions the ones added with addSuggestion. A generation is a plain stand-in for the AI
// service: each read of it (batch-get, list-mine) moves it on, PENDING -> RUNNING -> COMPLETED,
// and it ends in batchSize songs titled and written from the prompt, each with a tone of its own;
// with failGenerations set it ends FAILED. The price is PRICE_PER_SONG a song; each generation
// takes it from the account's credits (startingCredits at first), and one beyond them is refused
// with errorCode CREDITS_INSUFFICIENT. A lyrics task is RUNNING when made and SUCCESS when next
// read, with lyrics written from its prompt.
package apistub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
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
    /** Credits each account has before its first generation. */
    @Volatile var startingCredits: Int = 100,
    /** When set, generations end FAILED instead of COMPLETED. */
    @Volatile var failGenerations: Boolean = false,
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

    private class Song(val id: String, val title: String, val artist: String, val prompt: String = "")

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

    /** Adds a song by [artist] with a tone of its own, made from [prompt]; it heads the feed. Returns its id. */
    fun addSong(title: String, artist: String, prompt: String = ""): String = synchronized(lock) {
        Song("song-${songs.size + 1}", title, artist, prompt).also { songs.add(0, it) }.id
    }

    /** Ids of the accounts created so far, keyed by "countryCode:phone". */
    fun accountIds(): Map<String, Long> = synchronized(lock) { accounts.mapValues { it.value.id } }

    /** Every request served, as "METHOD /path", oldest first. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val method = exchange.requestMethod.uppercase()
        requests += "$method $path"
        if (method == "GET" && path.startsWith("/media/audio/")) return serveTone(exchange, path.removePrefix("/media/audio/").removeSuffix(".wav"))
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
        "GET /api/v1/feed/sections/HOME" -> feed(exchange)
        // Creation (J31-J40)
        "POST /api/v1/creation-home/enter" -> withAccount(exchange) { _, _ -> creationHome() }
        "GET /api/v1/suggestion/get" -> suggestionsFor(query(exchange)["bubbleMode"] == "instruction")
        "POST /api/v1/lyrics" -> {
            val body = readBody(exchange)
            withAccount(exchange) { _, _ -> Reply(200, success(lyricsTaskJson(LyricsTask("lyrics-${lyricsTasks.size + 1}", body.string("prompt").trim()).also { lyricsTasks[it.id] = it }))) }
        }
        in Prefixed("GET /api/v1/lyrics/") -> withAccount(exchange) { _, _ ->
            lyricsTasks[path.substringAfterLast('/')]?.let { it.done = true; Reply(200, success(lyricsTaskJson(it))) }
                ?: Reply(200, creationFailure("NOT_FOUND", "No such lyrics task"))
        }
        "POST /api/v1/song/batch-get-for-display" -> songsForDisplay(readBody(exchange))
        "POST /api/v1/credits/query" -> withAccount(exchange) { account, _ -> Reply(200, success(JsonPrimitive(credits[account.id] ?: startingCredits))) }
        "POST /api/v1/credits/overview" -> withAccount(exchange) { account, _ ->
            val balance = credits[account.id] ?: startingCredits
            Reply(200, success(buildJsonObject { put("businessType", "CREDITS"); put("totalPoints", balance); put("freeCredits", balance) }))
        }
        "POST /api/v1/generation/price" -> Reply(200, success(buildJsonObject { val p = price(readBody(exchange)); put("price", p); put("originalPrice", p) }))
        "POST /api/v1/generation/create", "POST /api/v1/generation/stream/submit" -> {
            val body = readBody(exchange)
            withAccount(exchange) { account, _ -> createGeneration(account, body, streaming = path.endsWith("/stream/submit")) }
        }
        "POST /api/v1/generation/batch-get" -> {
            val ids = readBody(exchange)["generationIds"]?.let { it as? kotlinx.serialization.json.JsonArray }.orEmpty().map { (it as JsonPrimitive).content }
            withAccount(exchange) { account, _ -> generationPage(account) { it.id in ids } }
        }
        "POST /api/v1/generation/list-mine" -> withAccount(exchange) { account, _ -> generationPage(account) { true } }
        "POST /api/v1/song/list-mine" -> withAccount(exchange) { account, _ -> mySongs(account) }
        else -> Reply(404, failure("404", "No such endpoint: $method $path"))
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
        }

    /** A page of songs from the cursor (an offset). */
    private fun feed(exchange: HttpExchange): Reply {
        val params = query(exchange)
        val from = params["cursor"]?.toIntOrNull() ?: 0
        val page = songs.drop(from).take(params["limit"]?.toIntOrNull() ?: 20)
        val next = from + page.size
        return Reply(200, success(buildJsonObject {
            put("feed", buildJsonObject {
                put("items", kotlinx.serialization.json.JsonArray(page.map(::songJson)))
                put("nextCursor", if (next < songs.size) next.toString() else "")
                put("hasMore", next < songs.size)
            })
        }))
    }

    private fun songJson(song: Song): JsonObject = buildJsonObject {
        put("songId", song.id)
        put("title", song.title)
        put("audioUrl", "${baseUrl}media/audio/${song.id}.wav")
        put("durationMs", TONE_SECONDS * 1000L)
        put("author", buildJsonObject { put("nickname", song.artist) })
    }

    /** A mono 16-bit WAV tone whose pitch follows the song, so each song sounds apart. */
    private fun serveTone(exchange: HttpExchange, songId: String) {
        val index = synchronized(lock) { songs.indexOfFirst { it.id == songId }.takeIf { it >= 0 } ?: generatedToneIndex(songId) ?: -1 }
        if (index < 0) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val rate = 8_000
        val samples = rate * TONE_SECONDS
        val hz = 440.0 * Math.pow(2.0, index / 12.0)
        val data = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        data.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        data.put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) data.putShort((Math.sin(2 * Math.PI * hz * i / rate) * 8_000).toInt().toShort())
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

    // ---- Creation (J31-J40) ----

    private class Template(val id: String, val title: String, val prompt: String)

    private class Generation(
        val id: String,
        val userId: Long,
        val prompt: String,
        val lyrics: String?,
        val instrumental: Boolean,
        val songIds: List<String>,
        val createdAt: Long,
        var reads: Int = 0,
    ) {
        val status: String get() = when (reads) { 0 -> "PENDING"; 1 -> "RUNNING"; else -> if (failed) "FAILED" else "COMPLETED" }
        var failed = false
    }

    private val templates = ArrayList<Template>()
    private class LyricsTask(val id: String, val prompt: String, var done: Boolean = false)
    private val lyricsTasks = HashMap<String, LyricsTask>()
    private val suggestions = ArrayList<Pair<String, Boolean>>()
    private val generations = ArrayList<Generation>()
    private val credits = HashMap<Long, Int>()

    /** Adds a creation-home template card; the Create page offers them in the order added. Returns its id. */
    fun addTemplate(title: String, prompt: String): String = synchronized(lock) {
        Template("template-${templates.size + 1}", title, prompt).also { templates.add(it) }.id
    }

    /** Adds a prompt suggestion ("roll the dice"), for songs with vocals or, with [instrumental], without. */
    fun addSuggestion(prompt: String, instrumental: Boolean = false) = synchronized(lock) { suggestions.add(prompt to instrumental); Unit }

    private fun suggestionsFor(instrumental: Boolean): Reply = Reply(200, success(buildJsonObject {
        put("prompts", kotlinx.serialization.json.JsonArray(suggestions.filter { it.second == instrumental }.map { (prompt, _) ->
            buildJsonObject { put("prompt", prompt); put("musicMode", if (instrumental) "INSTRUCTION" else "VOCAL") }
        }))
    }))

    private fun lyricsTaskJson(task: LyricsTask): JsonObject = buildJsonObject {
        put("taskId", task.id)
        put("status", if (task.done) "SUCCESS" else "RUNNING")
        if (task.done) {
            val title = titleFrom(task.prompt)
            put("title", title)
            put("lyrics", "[Verse]\n${task.prompt}\n[Chorus]\n$title")
        }
    }

    /** Feed songs and generated songs with what they were made from (the recipe a remix reuses). */
    private fun songsForDisplay(body: JsonObject): Reply {
        val ids = (body["songIds"] as? kotlinx.serialization.json.JsonArray).orEmpty().map { (it as JsonPrimitive).content }
        return Reply(200, success(buildJsonObject {
            put("songs", kotlinx.serialization.json.JsonArray(ids.mapNotNull { id ->
                songs.firstOrNull { it.id == id }?.let { song ->
                    buildJsonObject {
                        put("bizId", song.id)
                        put("title", song.title)
                        put("prompt", song.prompt)
                        put("audioUrl", "${baseUrl}media/audio/${song.id}.wav")
                        put("durationMs", TONE_SECONDS * 1000L)
                        put("instrumental", false)
                    }
                } ?: generations.firstOrNull { id in it.songIds }?.let { g -> generatedSongJson(g, g.songIds.indexOf(id)) }
            }))
        }))
    }

    /** Matches "METHOD /path" keys that start with [prefix] (paths with an id in them). */
    private class Prefixed(val prefix: String) {
        operator fun contains(key: String) = key.startsWith(prefix)
    }

    /** Credits [phone]'s account has left (startingCredits before its first generation). */
    fun credits(phone: String): Int = synchronized(lock) {
        accounts.values.firstOrNull { it.phone == phone.filter(Char::isDigit) }?.let { credits[it.id] } ?: startingCredits
    }

    /** Titles of the finished songs of [phone]'s account, oldest generation first. */
    fun songTitles(phone: String): List<String> = synchronized(lock) {
        val account = accounts.values.firstOrNull { it.phone == phone.filter(Char::isDigit) } ?: return emptyList()
        generations.filter { it.userId == account.id && it.status == "COMPLETED" }.reversed()
            .flatMap { g -> g.songIds.indices.map { generatedTitle(g, it) } }
    }

    private fun creationHome(): Reply = Reply(200, success(buildJsonObject {
        put("templates", kotlinx.serialization.json.JsonArray(templates.map { t ->
            buildJsonObject { put("templateId", t.id); put("title", t.title); put("prompt", t.prompt); put("musicMode", "AUTO") }
        }))
    }))

    private fun price(body: JsonObject): Int =
        PRICE_PER_SONG * ((body["batchSize"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 1)

    private fun createGeneration(account: Account, body: JsonObject, streaming: Boolean): Reply {
        val prompt = body.string("prompt").trim()
        if (prompt.isEmpty() && body.stringOrNull("lyrics").isNullOrBlank()) {
            return Reply(200, creationFailure("GENERATION_SUBMIT_INVALID", "A prompt or lyrics are required"))
        }
        val cost = price(body)
        val balance = credits[account.id] ?: startingCredits
        if (cost > balance) return Reply(200, creationFailure("CREDITS_INSUFFICIENT", "Not enough credits"))
        credits[account.id] = balance - cost
        val id = "gen-${generations.size + 1}"
        val count = cost / PRICE_PER_SONG
        val generation = Generation(
            id = id,
            userId = account.id,
            prompt = prompt,
            lyrics = body.stringOrNull("lyrics"),
            instrumental = (body["instrumental"] as? JsonPrimitive)?.booleanOrNull == true,
            songIds = (1..count).map { "$id-song-$it" },
            createdAt = clock(),
        ).also { it.failed = failGenerations }
        generations.add(0, generation)
        return Reply(200, success(buildJsonObject {
            put("generationId", id)
            put("songIds", kotlinx.serialization.json.JsonArray(generation.songIds.map(::JsonPrimitive)))
            put("status", generation.status)
            put("batchSize", count)
            if (streaming) put("created", true)
        }))
    }

    /** The account's generations [which] picks, each moved on by this read. */
    private fun generationPage(account: Account, which: (Generation) -> Boolean): Reply {
        val picked = generations.filter { it.userId == account.id && which(it) }
        picked.forEach { it.reads++ }
        return Reply(200, success(buildJsonObject {
            put("items", kotlinx.serialization.json.JsonArray(picked.map { g ->
                buildJsonObject {
                    put("generationId", g.id)
                    put("prompt", g.prompt)
                    put("status", g.status)
                    put("batchSize", g.songIds.size)
                    put("gmtCreated", g.createdAt)
                    put("songs", kotlinx.serialization.json.JsonArray(g.songIds.indices.map { generatedSongJson(g, it) }))
                }
            }))
            put("nextCursor", "")
        }))
    }

    /** One song of [g]: running until it is done, then with its title, lyrics and tone. */
    private fun generatedSongJson(g: Generation, index: Int): JsonObject = buildJsonObject {
        val status = when (g.status) { "PENDING" -> "SUBMITTED"; else -> g.status }
        put("bizId", g.songIds[index])
        put("prompt", g.prompt)
        put("status", status)
        put("instrumental", g.instrumental)
        if (status == "COMPLETED") {
            put("title", generatedTitle(g, index))
            put("lyrics", g.lyrics ?: if (g.instrumental) "" else "[Verse]\n${g.prompt}\n[Chorus]\n${generatedTitle(g, index)}")
            put("audioUrl", "${baseUrl}media/audio/${g.songIds[index]}.wav")
            put("durationMs", TONE_SECONDS * 1000L)
        }
    }

    /** The prompt's first words, capitalised; later songs of a batch are numbered. */
    private fun generatedTitle(g: Generation, index: Int): String =
        titleFrom(g.prompt).let { base -> if (index == 0) base else "$base ${index + 1}" }

    private fun titleFrom(prompt: String): String =
        prompt.split(Regex("\\s+")).filter { it.isNotBlank() }.take(4).joinToString(" ").take(24)
            .replaceFirstChar { it.uppercase() }.ifEmpty { "Untitled" }

    /** The account's songs, newest first, each as far as its generation has come. */
    private fun mySongs(account: Account): Reply = Reply(200, success(buildJsonObject {
        val mine = generations.filter { it.userId == account.id }
        put("items", kotlinx.serialization.json.JsonArray(mine.flatMap { g ->
            g.songIds.indices.map { i ->
                JsonObject(generatedSongJson(g, i) + mapOf(
                    "userId" to JsonPrimitive(account.id),
                    "createTime" to JsonPrimitive(g.createdAt),
                    "generationId" to JsonPrimitive(g.id),
                ))
            }
        }))
        put("nextCursor", "")
    }))

    /** A pitch step for a generated song's tone, past the added songs'; null for an unknown id. */
    private fun generatedToneIndex(songId: String): Int? =
        generations.flatMap { it.songIds }.indexOf(songId).takeIf { it >= 0 }?.let { songs.size + it }

    private fun creationFailure(code: String, message: String): JsonObject = buildJsonObject {
        put("success", false)
        put("code", code)
        put("errorCode", code)
        put("message", message)
        put("errorMsg", message)
        put("data", JsonNull)
    }

    private companion object {
        const val TONE_SECONDS = 1
        const val PRICE_PER_SONG = 10
    }
}
