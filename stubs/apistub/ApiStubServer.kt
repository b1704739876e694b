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
// Songs are the ones added with addSong, newest first.
// Orders stay UNPAID: nothing the app reaches pays one; only test code calls markPaid, which makes a
// membership (30 days, renewing until cancelled) or records a credits pack's credits.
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

    private class Song(val id: String, val title: String, val artist: String)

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

    /** Adds a song by [artist] with a tone of its own; it heads the feed. Returns its id. */
    fun addSong(title: String, artist: String): String = synchronized(lock) {
        Song("song-${songs.size + 1}", title, artist).also { songs.add(0, it) }.id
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
        "POST /api/v1/credits/query" -> withAccount(exchange) { account, _ -> billingOk(JsonPrimitive(creditTotal(account.id))) }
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
        val index = synchronized(lock) { songs.indexOfFirst { it.id == songId } }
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

    private fun creditTotal(userId: Long, code: String? = null) =
        creditRecords.filter { it.userId == userId && (code == null || it.activityCode == code) }.sumOf { it.count.toLong() }

    private fun creditsOverview(account: Account) = billingOk(buildJsonObject {
        put("businessType", "MUSIC")
        put("totalPoints", creditTotal(account.id))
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

    private companion object {
        const val TONE_SECONDS = 1
        const val DAY_MS = 86_400_000L
    }
}
