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
//   GET api/v1/feed/sections/HOME    ?cursor&limit&tag               -> data {feed {items: [song], nextCursor, hasMore, tabs}}
//   GET api/v1/feed/recommendations  same page as the Home feed
//     (tabs: the categories of the feed's songs, newest first; a tag lists only the songs of that category)
//   POST api/v1/song/batch-get-for-display {songIds}                 -> data {songs: [{bizId, title, lyrics, timedLyrics, ...}]}
//   POST|DELETE api/v1/community/songs/{id}/likes                    -> data {liked, likeCount}
//   POST|DELETE api/v1/community/songs/{id}/dislikes                 -> data {disliked}
//   GET|POST|DELETE api/v1/community/songs/{id}/collections          -> data {collected}
//   GET api/v1/community/songs/{id}/interaction-summary              -> data {stats, liked, disliked}
//   POST api/v1/community/songs/{id}/plays {source, deviceId}        -> success
//   GET api/v1/community/playlists/{id}/songs                        -> data {playlistId, title, items, ...}
//   GET api/v1/community/users/me/playlists/LIKED|COLLECTED/songs ?cursor&limit, bearer
//                                    the songs the account likes or collects -> data {playlistId, items, nextCursor, hasMore}
//   GET api/v1/community/songs/{id}/shares ?channel                  -> data {landingUrlTemplate, params {songBizId, shareId}}
//   GET media/audio/{songId}.wav     a tone the server makes for the song (TONE_SECONDS long)
//   GET media/cover/{songId}.png     a cover of one colour the server makes for the song
//
// Community and profile (app/profile/SongRepository.kt), bearer:
//   POST api/v1/song/list-mine       {status, visible, cursor, limit} -> data {items: [MySongVO], nextCursor}
// (app/comments, community/CommunityRepository.kt; the lists are open to guests, the rest need a bearer):
//   GET  api/v1/community/songs/{id}/comments     ?sort&limit&cursor -> data {totalCount, items, nextCursor, hasMore}
//   POST api/v1/community/songs/{id}/comments     {content}          -> data {commentId, content, author, ...}
//   GET  api/v1/community/comments/{id}/replies   ?limit&cursor      -> data {items: [{replyId, ...}], nextCursor, hasMore}
//   POST api/v1/community/comments/{id}/replies   {content}          -> data {commentId, content, author, replyToUser}
//   POST/DELETE api/v1/community/comments/{id}/likes                 -> data {liked, likeCount}
//   DELETE api/v1/community/comments/{id}         the author's own   -> data {deletedCount} (a comment takes its replies)
//   POST api/v1/community/comments/{id}/reports  {selections, otherText} -> data {accepted, firstReport} (reports())
//   POST api/v1/community/songs/{id}/reports     {policyViolations, qualityIssues, reason} -> the same
// (app/media/MediaUploader.kt, the avatar's upload), bearer:
//   POST api/v1/media/upload-signature {appId}                       -> data {credentials, bucket, region, pathPrefix}
// (community/MessageRepository.kt, paths kept as written there), bearer:
//   GET  api/v1/messages/inbox       ?page&pageSize                  -> data {total, page, pageSize, hasMore, list}
//   POST api/v1/messages/read        {msgBizIds?, messageType?}      -> data {readCount}
//   Membership, credits and orders (issue 18), envelope {success, errorCode, errorMsg, data}:
//   GET  api/v1/member/overview                      bearer         -> data {tier, expireAt, currentPlanCode, currentSubStatus, ...}
//   GET  api/v1/inAppPurchase/planList               ?category      -> data [plan] (plans added with addPlan)
//   POST api/v1/inAppPurchase/createSubscription     {planCode}     -> data {inAppPurchaseNo, appPaymentUrl} (an unpaid order)
//   POST api/v1/inAppPurchase/createAppPayment       {planCode}     -> data {inAppPurchaseNo, appPaymentUrl} (an unpaid order)
//   GET  api/v1/inAppPurchase/listAppPurchaseHistory ?offset&size   -> data [order record]
//   POST api/v1/inAppPurchase/cancelSubscription     {subscriptionBizId} -> data true
//   POST api/v1/credits/overview|query               {}             -> data {totalPoints, ...} | balance
//   POST api/v1/credits/records                      {direction, offset, size} -> data [record]
//
// No SMS is sent: the code made for each sms/send is read back with lastCode(phone). A wrong code is
// refused with code 40001, an expired or used one with 40002 (HTTP 200, success false; the app shows
// the message). Logging in to an account pending deletion is refused with code 40302 and data
// {reactivateToken, remainingDays}, which the app maps to AppError.AccountDeactivated. A missing,
// unknown or expired access token gets HTTP 401. Access tokens live accessTokenLifetimeSeconds.
// Songs are the ones added with addSong, newest first; a song the account disliked leaves its feed;
// addWork adds one made by an account (its works). Playlists added with addPlaylist are the Home
// section's rank slots (Explore), with their songs.
// Orders stay UNPAID: nothing the app reaches pays one; only test code calls markPaid, which makes a
// membership (30 days, renewing until cancelled) or records a credits pack's credits; addCreditRecord
// records a grant to a signed-in account.
//
// Creation (music/create/CreationHomeApi.kt, GenerationApi.kt, app/profile/SongRepository.kt):
//   POST api/v1/creation-home/enter     bearer                          -> data {templates: [{templateId, title, prompt, musicMode}]}
//   GET api/v1/suggestion/get         ?bubbleMode=vocal|instruction   -> data {prompts: [{prompt, musicMode}]}
//   POST api/v1/generation/versions    bearer                          -> data {versions: [{versionId, displayName, status}]} (addModelVersion)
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
// Managing works and downloads (app/profile/SongRepository.kt), bearer, the account's own works:
//   PUT    api/v1/song                         {songId, title}   -> data {songId, updated}
//   DELETE api/v1/song                         {songIds}         -> data {deletedSongIds, deletedCount}
//   POST   api/v1/community/songs/unpublish    {songIds}         -> data {unpublishedSongIds}
//   POST   api/v1/song/download  {songId, format, watermark}     -> data {status PROCESSING, then READY with url (the song's tone), title, ...}
// addGeneration adds a finished generation and the inbox message (extraData bizType
// music_generation_completed) whose details open its creation result.
// Publishing (J40, community/CommunityRepository.kt), bearer, the account's own works (the form is
// prefilled from song/batch-get-for-display, SongRepository.loadPublishForm):
//   POST   api/v1/community/songs/{id}/publish {title, prompt, lyrics, coverMediaId, hiddenRefs} -> data {published, visible}
// Templates are the ones added with addTemplate, prompt suggestions the ones added with addSuggestion. A generation is a plain stand-in for the AI
// service: each read of it (batch-get, list-mine) moves it on, PENDING -> RUNNING -> COMPLETED,
// and it ends in batchSize songs titled and written from the prompt, each with a tone of its own
// (or FAILED, its songs with it, after failNextGeneration from test code); the price is PRICE_PER_SONG a song; each generation
// takes it from the account's credits (startingCredits at first), and one beyond them is refused
// with errorCode CREDITS_INSUFFICIENT. A lyrics task is RUNNING when made and SUCCESS when next
// read, with lyrics written from its prompt.
//
// Start-up services (issue 21): headersOf("METHOD /path") gives the headers the last such request came
// with (tenant, locale, utdid, the endpoint setting's debug headers, signing); bodiesOf the JSON bodies of such
// requests, oldest first. refuseNext(request, sleepMillis)
// has the next such request refused by anti-abuse flow control: HTTP 419 with header bx-sleep.
// Files a test adds (issue 20: an update's APK, a web page): addFile(path, bytes, type) serves them
// as they are at GET {path}, the URL it returns.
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
    /** Credits each account has before its first generation. */
    @Volatile var startingCredits: Int = 100,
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

    private class Song(val id: String, val title: String, val artist: String, val lyrics: List<String>, val prompt: String = "", val category: String? = null) {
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
    private val pool = java.util.concurrent.Executors.newCachedThreadPool()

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
            // Each exchange on a thread of its own, as a real server serves them: a song's audio, which
            // the player reads only as it plays, does not hold back the API's answers.
            created.executor = pool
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
        // Stopped outside the lock: stopping waits for the request being handled, which may be waiting for the lock.
        synchronized(lock) { server.also { server = null } }?.stop(0)
        pool.shutdown()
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
     * Adds a song by [artist] with a tone and a cover of its own, made from [prompt]; it heads the
     * feed. Its [lyrics] lines are timed evenly over the tone; a [category] makes it one of the feed's
     * tabs. Returns its id.
     */
    fun addSong(title: String, artist: String, lyrics: List<String> = emptyList(), prompt: String = "", category: String? = null): String = synchronized(lock) {
        Song("song-${songs.size + 1}", title, artist, lyrics, prompt, category).also { songs.add(0, it) }.id
    }

    /** Adds a playlist of the songs [songIds], in that order. Returns its id. */
    fun addPlaylist(title: String, songIds: List<String>): String = synchronized(lock) {
        Playlist("playlist-${playlists.size + 1}", title, songIds).also { playlists.add(it) }.id
    }

    /** How many accounts like a song. */
    fun likeCount(songId: String): Int = synchronized(lock) { song(songId).likes.size }

    /** Ids of the accounts created so far, keyed by "countryCode:phone". */
    fun accountIds(): Map<String, Long> = synchronized(lock) { accounts.mapValues { it.value.id } }

    /** Every request served, as "METHOD /path", oldest first. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val method = exchange.requestMethod.uppercase()
        requests += "$method $path"
        lastHeaders["$method $path"] = exchange.requestHeaders.mapValues { it.value.joinToString(",") }.toSortedMap(String.CASE_INSENSITIVE_ORDER)
        if (method == "GET" && path.startsWith("/media/audio/")) return serveTone(exchange, path.removePrefix("/media/audio/").removeSuffix(".wav"))
        if (method == "GET" && path.startsWith("/media/cover/")) return serveCover(exchange, path.removePrefix("/media/cover/").removeSuffix(".png"))
        files[path]?.takeIf { method == "GET" }?.let { return serveFile(exchange, it) }
        val reply: Reply = refusal(exchange, "$method $path") ?: try {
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
        // Community and profile (works of the signed-in account).
        "POST /api/v1/song/list-mine" -> {
            val body = readBody(exchange)
            // Works added with addWork, or the songs of the account's generations once it has made some;
            // "VISIBLE" in either field asks for the works still published only.
            val published = body.stringOrNull("visible") == "VISIBLE" || body.stringOrNull("status") == "VISIBLE"
            withAccount(exchange) { account, _ -> if (generations.any { it.userId == account.id }) mySongs(account, published) else listMine(account, body, published) }
        }
        in songComments -> listComments(segment(path, 5), exchange)
        in postSongComment -> {
            val body = readBody(exchange)
            withAccount(exchange) { account, _ -> postComment(account, segment(path, 5), body) }
        }
        in commentReplies -> listReplies(segment(path, 5), exchange)
        in postCommentReply -> {
            val body = readBody(exchange)
            withAccount(exchange) { account, _ -> postReply(account, segment(path, 5), body) }
        }
        in likeCommentPath -> withAccount(exchange) { account, _ -> likeComment(account, segment(path, 5), like = true) }
        in unlikeCommentPath -> withAccount(exchange) { account, _ -> likeComment(account, segment(path, 5), like = false) }
        in deleteCommentPath -> withAccount(exchange) { account, _ -> deleteComment(account, segment(path, 5)) }
        in reportCommentPath -> {
            val body = readBody(exchange)
            withAccount(exchange) { account, _ -> report(account, "comment", segment(path, 5), body) }
        }
        in reportSongPath -> {
            val body = readBody(exchange)
            withAccount(exchange) { account, _ -> report(account, "song", segment(path, 5), body) }
        }
        "POST /api/v1/media/upload-signature" -> withAccount(exchange) { account, _ -> uploadSignature(account) }
        "GET /api/v1/messages/inbox" -> withAccount(exchange) { account, _ -> listInbox(account, exchange) }
        "POST /api/v1/messages/read" -> {
            val body = readBody(exchange)
            withAccount(exchange) { account, _ -> markRead(account, body) }
        }
        // Membership, credits and orders (issue 18)
        "GET /api/v1/member/overview" -> withAccount(exchange) { account, _ -> memberOverview(account) }
        "GET /api/v1/inAppPurchase/planList" -> withAccount(exchange) { _, _ -> planList(exchange) }
        "POST /api/v1/inAppPurchase/createSubscription" -> {
            val body = readBody(exchange)
            withAccount(exchange) { account, _ -> createOrder(account, body.stringOrNull("planCode"), "MEMBERSHIP") }
        }
        "POST /api/v1/inAppPurchase/createAppPayment" -> {
            val body = readBody(exchange)
            withAccount(exchange) { account, _ -> createOrder(account, body.stringOrNull("planCode"), "CREDITS") }
        }
        "GET /api/v1/inAppPurchase/listAppPurchaseHistory" -> withAccount(exchange) { account, _ -> purchaseHistory(account, exchange) }
        "POST /api/v1/inAppPurchase/cancelSubscription" -> {
            val body = readBody(exchange)
            withAccount(exchange) { account, _ -> cancelSubscription(account, body) }
        }
        "POST /api/v1/credits/overview" -> withAccount(exchange) { account, _ -> creditsOverview(account) }
        "POST /api/v1/credits/records" -> {
            val body = readBody(exchange)
            withAccount(exchange) { account, _ -> creditRecordsPage(account, body) }
        }
        "POST /api/v1/credits/query" -> withAccount(exchange) { account, _ -> billingOk(JsonPrimitive(creditsLeft(account.id))) }
        // Creation (J31-J40)
        "POST /api/v1/creation-home/enter" -> withAccount(exchange) { _, _ -> creationHome() }
        "GET /api/v1/suggestion/get" -> suggestionsFor(query(exchange)["bubbleMode"] == "instruction")
        "POST /api/v1/generation/versions" -> withAccount(exchange) { _, _ -> modelVersionList() }
        "POST /api/v1/lyrics" -> {
            val body = readBody(exchange)
            withAccount(exchange) { _, _ -> Reply(200, success(lyricsTaskJson(LyricsTask("lyrics-${lyricsTasks.size + 1}", body.string("prompt").trim()).also { lyricsTasks[it.id] = it }))) }
        }
        in Prefixed("GET /api/v1/lyrics/") -> withAccount(exchange) { _, _ ->
            lyricsTasks[path.substringAfterLast('/')]?.let { it.done = true; Reply(200, success(lyricsTaskJson(it))) }
                ?: Reply(200, creationFailure("NOT_FOUND", "No such lyrics task"))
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
        // Managing works and downloads (J47, J48)
        "PUT /api/v1/song", "DELETE /api/v1/song", "POST /api/v1/community/songs/unpublish", "POST /api/v1/song/download" -> {
            val body = readBody(exchange)
            withAccount(exchange) { account, _ -> manageWorks(account, "$method $path", body) }
        }
        in publishPath -> {
            val body = readBody(exchange)
            withAccount(exchange) { account, _ -> publish(account, segment(path, 5), body) }
        }
        else -> songRoute(method, path, exchange) ?: shareRoute(method, path, exchange) ?: Reply(404, failure("404", "No such endpoint: $method $path"))
    }

    /** The community song and playlist endpoints, keyed by the id in the path. */
    private fun songRoute(method: String, path: String, exchange: HttpExchange): Reply? {
        Regex("/api/v1/community/users/me/playlists/(LIKED|COLLECTED)/songs").matchEntire(path)?.let { match ->
            return withAccount(exchange) { account, _ ->
                val listed = songs.filter { account.id in if (match.groupValues[1] == "LIKED") it.likes else it.collectors }
                val params = query(exchange)
                val from = params["cursor"]?.toIntOrNull() ?: 0
                val page = listed.drop(from).take(params["limit"]?.toIntOrNull() ?: 20)
                val next = from + page.size
                Reply(200, success(buildJsonObject {
                    put("playlistId", match.groupValues[1])
                    put("songCount", listed.size)
                    put("items", JsonArray(page.map { songJson(it, account.id) }))
                    put("nextCursor", if (next < listed.size) next.toString() else "")
                    put("hasMore", next < listed.size)
                }))
            }
        }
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
            put("songs", JsonArray(ids.mapNotNull { id ->
                songs.firstOrNull { it.id == id }?.let { song -> buildJsonObject {
                    put("bizId", song.id)
                    put("title", song.title)
                    put("prompt", song.prompt)
                    put("instrumental", false)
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
                } } ?: generations.firstOrNull { id in it.songIds }?.let { g -> generatedSongJson(g, g.songIds.indexOf(id)) }
            }))
        }))
    }

    private fun statsJson(song: Song): JsonObject = buildJsonObject {
        put("playCount", song.plays)
        put("likeCount", song.likes.size)
        put("commentCount", comments.count { it.songId == song.id })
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
        val shown = songs.filter { viewer !in it.dislikes }
        val listed = shown.filter { params["tag"] == null || it.category == params["tag"] }
        val from = params["cursor"]?.toIntOrNull() ?: 0
        val page = listed.drop(from).take(params["limit"]?.toIntOrNull() ?: 20)
        val next = from + page.size
        return Reply(200, success(buildJsonObject {
            put("feed", buildJsonObject {
                put("items", JsonArray(page.map { songJson(it, viewer) }))
                put("nextCursor", if (next < listed.size) next.toString() else "")
                put("hasMore", next < listed.size)
                put("tabs", JsonArray(shown.mapNotNull { it.category }.distinct().map { JsonPrimitive(it) }))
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
        val index = synchronized(lock) { songs.indexOfFirst { it.id == songId }.takeIf { it >= 0 } ?: generatedToneIndex(songId) ?: -1 }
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
        return (if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text).jsonObject)
            .also { bodies.getOrPut("${exchange.requestMethod} ${exchange.requestURI.path}") { mutableListOf() }.add(it) }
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

    // --- Community and profile ---

    /** Owner's phone (digits) of each song added with [addWork]. */
    private val owners = HashMap<String, String>()

    /** Adds a song made by the account of [phone] (signed in or not yet); it is one of its works. Returns its id. */
    fun addWork(phone: String, title: String): String = synchronized(lock) {
        val digits = phone.filter { it.isDigit() }
        addSong(title, accounts.values.firstOrNull { it.phone == digits }?.nickname ?: "User${digits.takeLast(4)}")
            .also { owners[it] = digits }
    }

    /** A page of the account's works, newest first (added works are published until unpublished); only those still published if [published]. */
    private fun listMine(account: Account, body: JsonObject, published: Boolean): Reply {
        val mine = songs.filter { owners[it.id] == account.phone && it.id !in deleted && (!published || isPublished(it.id)) }
        val from = body.stringOrNull("cursor")?.toIntOrNull() ?: 0
        val page = mine.drop(from).take((body["limit"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 20)
        val next = from + page.size
        return Reply(200, success(buildJsonObject {
            put("items", kotlinx.serialization.json.JsonArray(page.map { song ->
                buildJsonObject {
                    put("bizId", song.id)
                    put("userId", account.id)
                    put("title", renamed[song.id] ?: song.title)
                    put("audioUrl", "${baseUrl}media/audio/${song.id}.wav")
                    put("durationMs", TONE_SECONDS * 1000L)
                    put("status", "COMPLETED")
                    put("visible", song.id !in unpublished)
                }
            }))
            put("nextCursor", if (next < mine.size) next.toString() else "")
        }))
    }

    private class Comment(
        val id: String,
        val songId: String,
        val authorId: String,
        val authorName: String,
        val content: String,
        val createdAt: Long,
        /** The root comment a reply sits under, and the comment it answers; null for a root comment. */
        val rootId: String? = null,
        val replyTo: Comment? = null,
    ) {
        val likers = HashSet<String>()
    }

    /** Comments and replies, oldest first. */
    private val comments = ArrayList<Comment>()
    private var commentsMade = 0

    /** Ids given to commenters that have no account here (added with [addComment]), by nickname. */
    private val commenters = HashMap<String, String>()

    /** Adds a comment by [author] on [songId], or a reply when [replyTo] names a comment; returns its id. */
    fun addComment(songId: String, author: String, content: String, replyTo: String? = null): String = synchronized(lock) {
        val authorId = commenters.getOrPut(author) { nextUserId.getAndIncrement().toString() }
        newComment(songId, authorId, author, content, replyTo?.let { id -> comments.first { it.id == id } }).id
    }

    private fun newComment(songId: String, authorId: String, authorName: String, content: String, replyTo: Comment?): Comment =
        Comment("c-${++commentsMade}", songId, authorId, authorName, content, clock(), replyTo?.let { it.rootId ?: it.id }, replyTo)
            .also { comments.add(it) }

    /** The account of the request's bearer token, if it carries a valid one (the lists are open to guests). */
    private fun viewer(exchange: HttpExchange): Account? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        val grant = accessTokens[token]?.takeIf { it.expiresAt > clock() } ?: return null
        return accounts.values.firstOrNull { it.id == grant.userId && it.deactivatedAt == null }
    }

    private fun commentJson(comment: Comment, viewer: Account?): JsonObject = buildJsonObject {
        put(if (comment.rootId == null) "commentId" else "replyId", comment.id)
        put("content", comment.content)
        put("author", buildJsonObject {
            put("userId", comment.authorId)
            put("nickname", comment.authorName)
        })
        put("likeCount", comment.likers.size)
        put("liked", viewer != null && viewer.id.toString() in comment.likers)
        put("createdAt", comment.createdAt)
        if (comment.rootId == null) {
            put("replyCount", comments.count { it.rootId == comment.id })
        } else {
            put("replyToCommentId", comment.rootId)
            comment.replyTo?.takeIf { it.rootId != null }?.let { target ->
                put("replyToUser", buildJsonObject {
                    put("userId", target.authorId)
                    put("nickname", target.authorName)
                })
            }
        }
    }

    /** A page of [items] from the offset cursor, with its nextCursor and hasMore. */
    private fun page(items: List<Comment>, params: Map<String, String>, viewer: Account?): JsonObject = buildJsonObject {
        val from = params["cursor"]?.toIntOrNull() ?: 0
        val page = items.drop(from).take(params["limit"]?.toIntOrNull() ?: 20)
        val next = from + page.size
        put("items", kotlinx.serialization.json.JsonArray(page.map { commentJson(it, viewer) }))
        put("nextCursor", if (next < items.size) next.toString() else "")
        put("hasMore", next < items.size)
    }

    /** A song's comments, newest first, each with its reply count; totalCount counts replies too. */
    private fun listComments(songId: String, exchange: HttpExchange): Reply {
        val viewer = viewer(exchange)
        val roots = comments.filter { it.songId == songId && it.rootId == null }.asReversed()
        val body = page(roots, query(exchange), viewer)
        return Reply(200, success(JsonObject(body + ("totalCount" to JsonPrimitive(comments.count { it.songId == songId })))))
    }

    /** A comment's replies, oldest first. */
    private fun listReplies(commentId: String, exchange: HttpExchange): Reply =
        Reply(200, success(page(comments.filter { it.rootId == commentId }, query(exchange), viewer(exchange))))

    private fun postComment(account: Account, songId: String, body: JsonObject): Reply {
        val content = body.string("content").trim()
        if (content.isEmpty()) return Reply(200, failure("40001", "The comment is empty"))
        return Reply(200, success(commentJson(newComment(songId, account.id.toString(), account.nickname, content, null), account)))
    }

    /** A reply to [commentId] (a comment or a reply); it is listed under the root comment. */
    private fun postReply(account: Account, commentId: String, body: JsonObject): Reply {
        val target = comments.firstOrNull { it.id == commentId } ?: return Reply(200, failure("40400", "No such comment"))
        val content = body.string("content").trim()
        if (content.isEmpty()) return Reply(200, failure("40001", "The reply is empty"))
        val reply = newComment(target.songId, account.id.toString(), account.nickname, content, target)
        // The reply answers as a comment, under the name the app reads for a posted reply.
        val json = commentJson(reply, account)
        return Reply(200, success(JsonObject(json - "replyId" + ("commentId" to JsonPrimitive(reply.id)))))
    }

    private fun likeComment(account: Account, commentId: String, like: Boolean): Reply {
        val comment = comments.firstOrNull { it.id == commentId } ?: return Reply(200, failure("40400", "No such comment"))
        if (like) comment.likers.add(account.id.toString()) else comment.likers.remove(account.id.toString())
        return Reply(200, success(buildJsonObject {
            put("liked", like)
            put("likeCount", comment.likers.size)
        }))
    }

    /** Deletes the account's own comment, with its replies when it is a root comment. */
    private fun deleteComment(account: Account, commentId: String): Reply {
        val comment = comments.firstOrNull { it.id == commentId } ?: return Reply(200, failure("40400", "No such comment"))
        if (comment.authorId != account.id.toString()) return Reply(200, failure("40300", "Only the author can delete a comment"))
        val removed = comments.filter { it === comment || it.rootId == comment.id }
        comments.removeAll(removed.toSet())
        return Reply(200, success(buildJsonObject { put("deletedCount", removed.size) }))
    }

    private class InboxMessage(val id: String, val phone: String, val type: String, val title: String, val content: String, val createdAt: Long, val extra: String? = null) {
        var readAt = 0L
    }

    /** Inbox messages, oldest first. */
    private val inbox = ArrayList<InboxMessage>()

    /** Adds an unread system message to the inbox of the account of [phone]; returns its id. */
    fun addMessage(phone: String, title: String, content: String): String = synchronized(lock) {
        InboxMessage("m-${inbox.size + 1}", phone.filter { it.isDigit() }, "SYSTEM", title, content, clock()).also { inbox.add(it) }.id
    }

    /** A page (counted from 1) of the account's inbox, newest first. */
    private fun listInbox(account: Account, exchange: HttpExchange): Reply {
        val params = query(exchange)
        val page = params["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = params["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
        val mine = inbox.filter { it.phone == account.phone }.asReversed()
        val items = mine.drop((page - 1) * size).take(size)
        return Reply(200, success(buildJsonObject {
            put("total", mine.size)
            put("page", page)
            put("pageSize", size)
            put("hasMore", page * size < mine.size)
            put("list", kotlinx.serialization.json.JsonArray(items.map { message ->
                buildJsonObject {
                    put("msgBizId", message.id)
                    put("messageType", message.type)
                    put("title", message.title)
                    put("content", message.content)
                    put("senderType", "SYSTEM")
                    put("isRead", if (message.readAt > 0) 1 else 0)
                    put("readTime", message.readAt)
                    put("gmtCreate", message.createdAt)
                    message.extra?.let { put("extraData", it) }
                }
            }))
        }))
    }

    /** Marks the listed messages read, or all of them (of messageType when given) without a list. */
    private fun markRead(account: Account, body: JsonObject): Reply {
        val ids = (body["msgBizIds"] as? kotlinx.serialization.json.JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val type = body.stringOrNull("messageType")
        val changed = inbox.filter {
            it.phone == account.phone && it.readAt == 0L && (ids?.contains(it.id) ?: (type == null || it.type == type))
        }
        changed.forEach { it.readAt = clock() }
        return Reply(200, success(buildJsonObject { put("readCount", changed.size) }))
    }

    /** Reports received, as "kind:id by userId: reasons | detail", oldest first. */
    private val reportLog = ArrayList<String>()

    /** The reports the app sent, as "song:{id} by {userId}: {reasons} | {detail}" (or "comment:{id} ..."). */
    fun reports(): List<String> = synchronized(lock) { reportLog.toList() }

    /**
     * Stores a report on a song (policyViolations, qualityIssues, reason) or a comment (selections [{label, code}],
     * otherText); the first one an account files on a target is its firstReport.
     */
    private fun report(account: Account, kind: String, id: String, body: JsonObject): Reply {
        // A song's reasons come as strings, each the JSON of a {label, code}.
        fun codes(name: String) = (body[name] as? kotlinx.serialization.json.JsonArray).orEmpty().mapNotNull {
            val reason = (it as? JsonPrimitive)?.contentOrNull?.let { text -> runCatching { Json.parseToJsonElement(text) }.getOrNull() } ?: it
            (reason as? JsonObject)?.stringOrNull("code") ?: (it as? JsonPrimitive)?.contentOrNull
        }
        val reasons = codes("policyViolations") + codes("qualityIssues") + codes("selections")
        val key = "$kind:$id by ${account.id}"
        val first = reportLog.none { it.startsWith("$key:") }
        reportLog += "$key: ${reasons.joinToString(",")} | ${body.stringOrNull("reason") ?: body.stringOrNull("otherText") ?: ""}"
        return Reply(200, success(buildJsonObject {
            put("accepted", reasons.isNotEmpty())
            put("firstReport", first)
        }))
    }

    /** The profile of the account of [phone] as GET api/v1/user/profile answers it, or null before its sign-in. */
    fun profile(phone: String): JsonObject? = synchronized(lock) {
        accounts.values.firstOrNull { it.phone == phone.filter { c -> c.isDigit() } }?.let(::profileJson)
    }

    /**
     * Temporary OSS credentials for one upload (app/media/MediaUploader.kt). The PUT that follows goes to the
     * object store's own host ({bucket}.{region}.aliyuncs.com), which the app names itself and this server is not.
     */
    private fun uploadSignature(account: Account): Reply {
        val prefix = "media/${account.id}/"
        return Reply(200, success(buildJsonObject {
            put("credentials", buildJsonObject {
                put("accessKeyId", newToken("ak"))
                put("accessKeySecret", newToken("sk"))
                put("securityToken", newToken("st"))
            })
            put("bucket", "happyshrimp-media")
            put("region", "oss-cn-hangzhou")
            put("pathPrefix", prefix)
        }))
    }

    /** A route() pattern, "METHOD /path", where each {} stands for one path segment (read back with [segment]). */
    private class PathPattern(pattern: String) {
        private val regex = Regex(pattern.split("{}").joinToString("[^/]+") { Regex.escape(it) })

        operator fun contains(route: String): Boolean = regex.matches(route)
    }

    private fun segment(path: String, index: Int): String = path.split('/')[index]

    private val songComments = PathPattern("GET /api/v1/community/songs/{}/comments")
    private val postSongComment = PathPattern("POST /api/v1/community/songs/{}/comments")
    private val commentReplies = PathPattern("GET /api/v1/community/comments/{}/replies")
    private val postCommentReply = PathPattern("POST /api/v1/community/comments/{}/replies")
    private val likeCommentPath = PathPattern("POST /api/v1/community/comments/{}/likes")
    private val unlikeCommentPath = PathPattern("DELETE /api/v1/community/comments/{}/likes")
    private val deleteCommentPath = PathPattern("DELETE /api/v1/community/comments/{}")
    private val reportCommentPath = PathPattern("POST /api/v1/community/comments/{}/reports")
    private val reportSongPath = PathPattern("POST /api/v1/community/songs/{}/reports")

    // --- Membership, credits and orders (issue 18) ---

    private class Plan(val code: String, val name: String, val category: String, val tier: String, val amount: Long, val credits: Long)

    private class Order(val no: String, val userId: Long, val plan: Plan, val created: Long, var status: String = "UNPAID", var paidAt: Long = 0L)

    private class Subscription(val bizId: String, val userId: Long, val plan: Plan, val start: Long, val end: Long, var status: String = "RUNNING")

    private class CreditRecord(val id: Long, val userId: Long, val activityCode: String, val count: Int, val created: Long)

    private val plans = ArrayList<Plan>()
    private val orders = ArrayList<Order>()
    private val subscriptions = ArrayList<Subscription>()
    private val creditRecords = ArrayList<CreditRecord>()

    /**
     * Offers a plan in the plan list: [category] MEMBERSHIP (a monthly plan of [tier], STANDARD or
     * PRO) or CREDITS (a one-time pack of [credits]); [amount] in fen.
     */
    fun addPlan(code: String, name: String, category: String, amount: Long, tier: String = "", credits: Long = 0L) = synchronized(lock) {
        plans += Plan(code, name, category, tier, amount, credits)
    }

    /** The orders made so far, oldest first, as "planCode:status". */
    fun orders(): List<String> = synchronized(lock) { orders.map { "${it.plan.code}:${it.status}" } }

    /**
     * Marks the newest order paid, as the payment service would. Only tests call this: nothing the
     * app reaches pays an order.
     */
    fun markPaid() = synchronized(lock) {
        val order = orders.lastOrNull() ?: error("no order")
        order.status = "PAID"
        order.paidAt = clock()
        if (order.plan.category == "MEMBERSHIP") {
            subscriptions.filter { it.userId == order.userId && it.status == "RUNNING" }.forEach { it.status = "EXPIRED" }
            subscriptions += Subscription("sub-${subscriptions.size + 1}", order.userId, order.plan, order.paidAt, order.paidAt + 30L * DAY_MS)
        } else {
            creditRecords += CreditRecord(creditRecords.size + 1L, order.userId, "RECHARGE", order.plan.credits.toInt(), order.paidAt)
        }
    }

    private fun billingOk(data: JsonElement) = Reply(200, buildJsonObject {
        put("success", true)
        put("data", data)
    })

    private fun billingFailure(code: String, message: String) = Reply(200, buildJsonObject {
        put("success", false)
        put("errorCode", code)
        put("errorMsg", message)
        put("data", JsonNull)
    })

    private fun planJson(plan: Plan): JsonObject = buildJsonObject {
        put("planCode", plan.code)
        put("planName", plan.name)
        put("planCategory", plan.category)
        put("planType", if (plan.category == "MEMBERSHIP") "RECURRING" else "ONE_TIME")
        put("recurringInterval", if (plan.category == "MEMBERSHIP") "MONTH" else "")
        put("amount", plan.amount)
        put("currency", "CNY")
        put("inAppPurchaseChannel", "ALIPAY")
        put("extInfo", buildJsonObject {
            put("tier", plan.tier)
            put("showFields", buildJsonObject { put("tierCode", plan.tier) })
        }.toString())
        put("priceSource", "SERVER")
    }

    private fun planList(exchange: HttpExchange): Reply {
        val category = query(exchange)["category"]
        return billingOk(kotlinx.serialization.json.JsonArray(plans.filter { category == null || it.category == category }.map(::planJson)))
    }

    /** An unpaid order for the plan in the body; its payment link carries an Alipay order string. */
    private fun createOrder(account: Account, planCode: String?, category: String): Reply {
        val plan = plans.firstOrNull { it.code == planCode && it.category == category }
            ?: return billingFailure("PLAN_NOT_FOUND", "No such plan")
        val order = Order("IAP${100_000 + orders.size + 1}", account.id, plan, clock()).also { orders += it }
        val orderStr = "app_id=stub&biz_content=" + java.net.URLEncoder.encode("{\"out_trade_no\":\"${order.no}\",\"total_amount\":\"${plan.amount / 100.0}\"}", "UTF-8")
        return billingOk(buildJsonObject {
            put("inAppPurchaseNo", order.no)
            put("appPaymentUrl", "alipays://platformapi/startapp?orderStr=" + java.net.URLEncoder.encode(orderStr, "UTF-8"))
        })
    }

    /** Records a grant of [count] credits, made now, to the signed-in account of [phone]. */
    fun addCreditRecord(phone: String, count: Int) = synchronized(lock) {
        val account = accounts.values.first { it.phone == phone.filter(Char::isDigit) }
        creditRecords += CreditRecord(creditRecords.size + 1L, account.id, "DAILY_FREE", count, clock())
    }

    /** The account's credits: startingCredits less what its generations took, plus its credit records. */
    private fun creditsLeft(userId: Long): Long = (credits[userId] ?: startingCredits) + creditTotal(userId)

    private fun creditTotal(userId: Long, code: String? = null) =
        creditRecords.filter { it.userId == userId && (code == null || it.activityCode == code) }.sumOf { it.count.toLong() }

    private fun creditsOverview(account: Account) = billingOk(buildJsonObject {
        put("businessType", "MUSIC")
        put("totalPoints", creditsLeft(account.id))
        put("subscriptionCredits", 0L)
        put("rechargeCredits", creditTotal(account.id, "RECHARGE"))
        put("freeCredits", 0L)
        put("categories", kotlinx.serialization.json.JsonArray(emptyList()))
    })

    /** A page of the account's records, newest first; direction ALL, INCOME (count > 0) or EXPENSE. */
    private fun creditRecordsPage(account: Account, body: JsonObject): Reply {
        val direction = body.string("direction")
        val offset = (body["offset"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 0
        val size = (body["size"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 20
        val page = creditRecords.filter { it.userId == account.id }
            .filter { direction != "INCOME" || it.count > 0 }.filter { direction != "EXPENSE" || it.count < 0 }
            .reversed().drop(offset).take(size)
        return billingOk(kotlinx.serialization.json.JsonArray(page.map { r ->
            buildJsonObject {
                put("id", r.id)
                put("businessType", "MUSIC")
                put("eventType", if (r.count >= 0) "INCOME" else "EXPENSE")
                put("activityCode", r.activityCode)
                put("count", r.count)
                put("displayCount", if (r.count >= 0) "+${r.count}" else "${r.count}")
                put("gmtCreate", r.created)
            }
        }))
    }


    /** The account's membership in force: a paid plan not yet ended, renewing or cancelled. */
    private fun currentSubscription(userId: Long) =
        subscriptions.lastOrNull { it.userId == userId && it.status != "EXPIRED" && it.end > clock() }

    private fun memberOverview(account: Account): Reply {
        val sub = currentSubscription(account.id)
        return billingOk(buildJsonObject {
            put("userId", account.id)
            put("tier", sub?.plan?.tier ?: "FREE")
            put("expireAt", sub?.end ?: 0L)
            put("currentPlanCode", sub?.plan?.code.orEmpty())
            put("currentPlanName", sub?.plan?.name.orEmpty())
            put("currentSubStatus", sub?.status.orEmpty())
            put("nextPeriodInAppPurchaseTime", if (sub?.status == "RUNNING") sub.end else 0L)
            put("autoRenew", sub?.status == "RUNNING")
            put("cancellable", sub?.status == "RUNNING")
            put("renewalAmount", sub?.plan?.amount ?: 0L)
            put("renewalCurrency", "CNY")
            put("renewalInAppPurchaseChannel", if (sub != null) "ALIPAY" else "")
            put("durationType", if (sub != null) "MONTH" else "")
        })
    }

    /** The account's orders, newest first: credits packs, and memberships with their subscription once paid. */
    private fun purchaseHistory(account: Account, exchange: HttpExchange): Reply {
        val params = query(exchange)
        val page = orders.filter { it.userId == account.id }.reversed()
            .drop(params["offset"]?.toIntOrNull() ?: 0).take(params["size"]?.toIntOrNull() ?: 20)
        return billingOk(kotlinx.serialization.json.JsonArray(page.map { order ->
            val sub = subscriptions.firstOrNull { it.userId == order.userId && it.plan == order.plan && it.start == order.paidAt }
            buildJsonObject {
                put("recordType", if (order.plan.category == "CREDITS") "CREDITS" else "SUBSCRIPTION")
                put("id", order.no)
                put("inAppPurchaseNo", order.no)
                put("subscriptionBizId", sub?.bizId.orEmpty())
                put("planCode", order.plan.code)
                put("planName", order.plan.name)
                put("durationType", if (order.plan.category == "CREDITS") "" else "MONTH")
                put("status", sub?.status ?: order.status)
                put("credits", order.plan.credits)
                put("amount", order.plan.amount)
                put("currency", "CNY")
                put("inAppPurchaseChannel", "ALIPAY")
                put("gmtCreate", order.created)
                put("inAppPurchaseTime", order.paidAt)
                put("effectiveTime", sub?.start ?: 0L)
                put("expireTime", sub?.end ?: 0L)
                put("nextPeriodInAppPurchaseTime", if (sub?.status == "RUNNING") sub.end else 0L)
                put("nextPeriodAmount", if (sub?.status == "RUNNING") order.plan.amount else 0L)
                put("nextPeriodCurrency", "CNY")
                put("renewalInAppPurchaseChannel", if (sub != null) "ALIPAY" else "")
                put("cancellable", sub?.status == "RUNNING")
            }
        }))
    }

    /** Stops the renewal of the account's subscription [bizId]; it stays in force until it ends. */
    private fun cancelSubscription(account: Account, body: JsonObject): Reply {
        val sub = subscriptions.firstOrNull { it.userId == account.id && it.bizId == body.string("subscriptionBizId") && it.status == "RUNNING" }
            ?: return billingFailure("SUBSCRIPTION_NOT_FOUND", "No renewing subscription")
        sub.status = "CANCELED"
        return billingOk(JsonPrimitive(true))
    }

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
        val fails: Boolean = false,
    ) {
        val status: String get() = when (reads) { 0 -> "PENDING"; 1 -> "RUNNING"; else -> if (fails) "FAILED" else "COMPLETED" }
    }

    private val templates = ArrayList<Template>()
    private class LyricsTask(val id: String, val prompt: String, var done: Boolean = false)
    private val lyricsTasks = HashMap<String, LyricsTask>()
    private val suggestions = ArrayList<Pair<String, Boolean>>()
    private val generations = ArrayList<Generation>()
    private val credits = HashMap<Long, Int>()
    private val failingPhones = HashSet<String>()

    /** Makes the next generation of [phone]'s account end FAILED instead of COMPLETED. */
    fun failNextGeneration(phone: String) = synchronized(lock) { failingPhones.add(phone.filter(Char::isDigit)); Unit }

    /** Adds a creation-home template card; the Create page offers them in the order added. Returns its id. */
    fun addTemplate(title: String, prompt: String): String = synchronized(lock) {
        Template("template-${templates.size + 1}", title, prompt).also { templates.add(it) }.id
    }

    /** Adds a prompt suggestion ("roll the dice"), for songs with vocals or, with [instrumental], without. */
    fun addSuggestion(prompt: String, instrumental: Boolean = false) = synchronized(lock) { suggestions.add(prompt to instrumental); Unit }

    // Model versions (J39): those a test adds, and the version (extParams.versionId) each generation was sent with.
    private val modelVersions = ArrayList<Pair<String, String>>()
    private val generationVersions = HashMap<String, String?>()

    /** Adds a model version [displayName] with [status] (ONLINE or ACTIVE, the ones the app offers). Returns its id. */
    fun addModelVersion(displayName: String, status: String = "ONLINE"): String = synchronized(lock) {
        "version-${modelVersions.size + 1}".also { modelVersions.add(displayName to status) }
    }

    /** The model version ids [phone]'s generations were sent with (null: none), oldest first. */
    fun generationVersions(phone: String): List<String?> = synchronized(lock) {
        val account = accounts.values.firstOrNull { it.phone == phone.filter(Char::isDigit) } ?: return emptyList()
        generations.filter { it.userId == account.id }.reversed().map { generationVersions[it.id] }
    }

    private fun modelVersionList(): Reply = Reply(200, success(buildJsonObject {
        put("versions", JsonArray(modelVersions.mapIndexed { i, (name, status) ->
            buildJsonObject { put("versionId", "version-${i + 1}"); put("displayName", name); put("status", status) }
        }))
    }))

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

    /** Matches "METHOD /path" keys that start with [prefix] (paths with an id in them). */
    private class Prefixed(val prefix: String) {
        operator fun contains(key: String) = key.startsWith(prefix)
    }

    /** Credits [phone]'s account has left (startingCredits before its first generation). */
    fun credits(phone: String): Int = synchronized(lock) {
        accounts.values.firstOrNull { it.phone == phone.filter(Char::isDigit) }?.let { creditsLeft(it.id).toInt() } ?: startingCredits
    }

    /** Titles of [phone]'s works kept (added with addWork, newest first), then of its finished songs, oldest generation first. */
    fun songTitles(phone: String): List<String> = synchronized(lock) {
        val works = songs.filter { owners[it.id] == phone.filter(Char::isDigit) && it.id !in deleted }.map { renamed[it.id] ?: it.title }
        val account = accounts.values.firstOrNull { it.phone == phone.filter(Char::isDigit) } ?: return works
        works + generations.filter { it.userId == account.id && it.status == "COMPLETED" }.reversed()
            .flatMap { g -> g.kept().map { generatedTitle(g, it) } }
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
        if (cost > creditsLeft(account.id)) return Reply(200, creationFailure("CREDITS_INSUFFICIENT", "Not enough credits"))
        credits[account.id] = (credits[account.id] ?: startingCredits) - cost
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
            fails = failingPhones.remove(account.phone),
        )
        generations.add(0, generation)
        generationVersions[id] = (body["extParams"] as? JsonObject)?.stringOrNull("versionId")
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
                    put("songs", kotlinx.serialization.json.JsonArray(g.kept().map { generatedSongJson(g, it) }))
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
            put("visible", g.songIds[index] in publishedGenerated)
        }
    }

    /** The prompt's first words, capitalised; later songs of a batch are numbered. */
    private fun generatedTitle(g: Generation, index: Int): String = renamed[g.songIds[index]] ?:
        titleFrom(g.prompt).let { base -> if (index == 0) base else "$base ${index + 1}" }

    private fun titleFrom(prompt: String): String =
        prompt.split(Regex("\\s+")).filter { it.isNotBlank() }.take(4).joinToString(" ").take(24)
            .replaceFirstChar { it.uppercase() }.ifEmpty { "Untitled" }

    /** The account's songs, newest first, each as far as its generation has come; only the published ones if [published]. */
    private fun mySongs(account: Account, published: Boolean): Reply = Reply(200, success(buildJsonObject {
        val mine = generations.filter { it.userId == account.id }
        put("items", kotlinx.serialization.json.JsonArray(mine.flatMap { g ->
            g.kept().filter { !published || isPublished(g.songIds[it]) }.map { i ->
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

    // ---- Managing works and downloads (J47, J48) ----

    /** New titles of renamed works; works deleted or unpublished; generated songs published; download requests made of each song. */
    private val renamed = HashMap<String, String>()
    private val publishedGenerated = HashSet<String>()
    private val deleted = HashSet<String>()
    private val unpublished = HashSet<String>()
    private val downloadRequests = HashMap<String, Int>()

    /** Indices of [this] generation's songs not deleted. */
    private fun Generation.kept(): List<Int> = songIds.indices.filter { songIds[it] !in deleted }

    /**
     * Adds a finished generation of [prompt] (two songs, [published] or private) to [phone]'s account, made
     * as sign-in makes it if it has none yet, and the inbox message that says its songs are done. Returns
     * the generation's id.
     */
    fun addGeneration(phone: String, prompt: String, published: Boolean = false): String = synchronized(lock) {
        val digits = phone.filter(Char::isDigit)
        val account = accounts.getOrPut("86:$digits") { Account(nextUserId.getAndIncrement(), "86", digits, "User${digits.takeLast(4)}") }
        val id = "gen-${generations.size + 1}"
        val generation = Generation(id, account.id, prompt, null, false, listOf("$id-song-1", "$id-song-2"), clock(), reads = 2)
        generations.add(0, generation)
        if (published) publishedGenerated += generation.songIds
        val extra = buildJsonObject { put("bizType", "music_generation_completed"); put("generationId", id); put("songId", generation.songIds[0]) }
        inbox.add(InboxMessage("m-${inbox.size + 1}", digits, "SYSTEM", "Your song is ready", titleFrom(prompt), clock(), extra.toString()))
        id
    }

    /** Whether [songId] is published (not unpublished by its owner). */
    fun isPublished(songId: String): Boolean = synchronized(lock) { songId !in unpublished && (songId in publishedGenerated || songs.any { it.id == songId }) }

    private fun ownWorks(account: Account): Set<String> =
        (owners.filterValues { it == account.phone }.keys + generations.filter { it.userId == account.id }.flatMap { it.songIds }) - deleted

    /** Rename, delete, unpublish and download of the account's own works; another's song is refused. */
    private fun manageWorks(account: Account, key: String, body: JsonObject): Reply {
        val own = ownWorks(account)
        val ids = (body["songIds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: listOf(body.string("songId"))
        val mine = ids.filter { it in own }
        if (mine.isEmpty()) return Reply(200, creationFailure("SONG_NOT_FOUND", "No such song of yours"))
        return Reply(200, success(when (key) {
            "PUT /api/v1/song" -> {
                renamed[mine[0]] = body.string("title").trim()
                buildJsonObject { put("songId", mine[0]); put("updated", true) }
            }
            "DELETE /api/v1/song" -> {
                deleted += mine
                buildJsonObject { put("deletedSongIds", JsonArray(mine.map(::JsonPrimitive))); put("deletedCount", mine.size) }
            }
            "POST /api/v1/community/songs/unpublish" -> {
                unpublished += mine
                publishedGenerated -= mine.toSet()
                buildJsonObject { put("unpublishedSongIds", JsonArray(mine.map(::JsonPrimitive))) }
            }
            else -> {
                // The file is made on the first request and ready from the next.
                val id = mine[0]
                val ready = downloadRequests.merge(id, 1, Int::plus)!! > 1
                buildJsonObject {
                    put("status", if (ready) "READY" else "PROCESSING")
                    if (ready) put("url", "${baseUrl}media/audio/$id.wav")
                    put("title", songs.firstOrNull { it.id == id }?.let { renamed[id] ?: it.title }
                        ?: generations.first { id in it.songIds }.let { generatedTitle(it, it.songIds.indexOf(id)) })
                    put("authorUserId", account.id)
                    put("authorNickname", account.nickname)
                    put("format", body.string("format"))
                    put("watermark", body.string("watermark"))
                }
            }
        }))
    }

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

    // ---- Publishing (J40) ----

    private val publishPath = PathPattern("POST /api/v1/community/songs/{}/publish")

    /** Publishes one of the account's own works under the form's title; it is public at once (no review here). */
    private fun publish(account: Account, songId: String, body: JsonObject): Reply {
        if (songId !in ownWorks(account)) return Reply(200, failure("SONG_NOT_FOUND", "No such song of yours"))
        renamed[songId] = body.string("title").trim()
        unpublished -= songId
        if (songs.none { it.id == songId }) publishedGenerated += songId
        return Reply(200, success(buildJsonObject { put("published", true); put("visible", true) }))
    }

    // Start-up services (issue 21): the headers each request came with.
    private val lastHeaders = java.util.concurrent.ConcurrentHashMap<String, Map<String, String>>()

    /** The headers (names in any case) of the last [request] served, given as "METHOD /path". */
    fun headersOf(request: String): Map<String, String> = lastHeaders[request].orEmpty()

    private val bodies = HashMap<String, MutableList<JsonObject>>()

    /** The JSON bodies of the [request]s ("METHOD /path") served, oldest first. */
    fun bodiesOf(request: String): List<JsonObject> = synchronized(lock) { bodies[request].orEmpty().toList() }

    private val refusals = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** The next [request] ("METHOD /path") is refused by flow control, asking the client to wait [sleepMillis]. */
    fun refuseNext(request: String, sleepMillis: Long) {
        refusals[request] = sleepMillis
    }

    private fun refusal(exchange: HttpExchange, request: String): Reply? {
        val sleepMillis = refusals.remove(request) ?: return null
        exchange.responseHeaders.add("bx-sleep", sleepMillis.toString())
        return Reply(419, failure("419", "Refused by flow control"))
    }

    // Files a test adds (issue 20), served as they are.
    private class ServedFile(val bytes: ByteArray, val type: String)

    private val files = java.util.concurrent.ConcurrentHashMap<String, ServedFile>()

    /** Serves [bytes] as [type] at [path] (no leading slash); returns its URL. */
    fun addFile(path: String, bytes: ByteArray, type: String): String {
        files["/$path"] = ServedFile(bytes, type)
        return baseUrl + path
    }

    private fun serveFile(exchange: HttpExchange, file: ServedFile) {
        exchange.responseHeaders.add("Content-Type", file.type)
        exchange.sendResponseHeaders(200, file.bytes.size.toLong())
        exchange.responseBody.write(file.bytes)
    }

    private companion object {
        /** Long enough that the host, whose audio output takes samples faster than real time, plays a song for a while. */
        const val TONE_SECONDS = 600
        const val DAY_MS = 86_400_000L
        const val PRICE_PER_SONG = 10
    }
}
