// Stand-in for the product's API server (which can't be had): an in-memory HTTP server on 127.0.0.1 for InkakoApi, StickerApi and CreativeFontRepository.
package com.android.inkako

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers in the envelope the client reads (`code` 200, `msg`, `data`) and in the shapes its parsers read as written:
 * list items carry their id under `"id"` and under the blank key `""`, and ids the client sends under `""` are read
 * from there. Start it with [start] (a free port unless one is given) and point the client at [rootUrl].
 * Verification codes would go out by SMS or e-mail; here [lastVerificationCode] hands them to the caller.
 */
class InkakoStandInServer(private val port: Int = 0) : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val lock = Any()
    private val random = SecureRandom()
    private var nextId = 1L

    val rootUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private class ApiError(val status: Int, message: String) : RuntimeException(message)

    private class VerificationCode(val value: String, val issuedAt: Long) {
        var used = false
    }
    private class Message(val id: Long, val category: String, val title: String, val body: String, val deepLink: String, val createdAt: String) {
        var readAt: String? = null
    }
    private class ScoreLog(val id: Long, val change: Int, val balanceAfter: Int, val scene: String, val reason: String, val createdAt: String)
    private class CloudImage(val id: Long, val galleryId: Long, val title: String, val updatedAt: String)
    private class CloudGallery(val id: Long, val title: String, var updatedAt: String) {
        val images = mutableListOf<CloudImage>()
    }
    private class User(val id: Long, val account: String, val password: String?, var nickname: String) {
        var avatar = ""
        var score = 0
        var deleted = false
        var streak = 0
        var lastCheckin: LocalDate? = null
        val messages = mutableListOf<Message>()
        val scoreLogs = mutableListOf<ScoreLog>()
        val galleries = mutableListOf<CloudGallery>()
        val progress = mutableMapOf<String, Int>()
        val claimed = mutableSetOf<String>()
        val eventKeys = mutableSetOf<String>()
    }
    private class TaskDef(val code: String, val group: String, val title: String, val subtitle: String, val taskType: String, val reward: Int, val target: Int)
    private class OfficialGallery(val id: Long, val title: String, val subtitle: String, val imageTitles: List<String>)
    private class Card(val id: Long, val title: String, val subtitle: String)
    private class Guide(val id: Long, val title: String, val subtitle: String, val steps: List<Triple<String, String, Int>>)
    private class DeviceStyle(val id: Long, val model: String, val name: String, val blockData: String, val width: Int, val height: Int)
    private class Firmware(val id: Long, val model: String, val version: String, val versionCode: Int)
    private class StickerPack(val id: String, val title: String, val stickers: List<String>)

    private val codes = mutableMapOf<String, VerificationCode>()
    private val users = mutableMapOf<Long, User>()
    private val sessions = mutableMapOf<String, Long>()
    private val googleUsers = mutableMapOf<String, Long>()
    private val avatars = mutableMapOf<String, ByteArray>()
    val feedback = mutableListOf<JSONObject>()
    val firmwareReports = mutableListOf<JSONObject>()

    private val tasks = listOf(
        TaskDef("daily_checkin", "daily", "Daily check-in", "Check in once a day", "checkin", 5, 1),
        TaskDef("watch_reward_video", "daily", "Watch a video", "Watch one reward video", "daily", 2, 1),
        TaskDef("profile_complete", "newbie", "Complete your profile", "Set a nickname or an avatar", "once", 20, 1)
    )
    private val officialGalleries = listOf(
        OfficialGallery(nextId(), "Seasons", "Official", listOf("Spring", "Summer", "Autumn", "Winter")),
        OfficialGallery(nextId(), "Animals", "Official", listOf("Cat", "Dog", "Owl"))
    )
    private val officialImageIds = officialGalleries.associate { gallery -> gallery.id to gallery.imageTitles.map { nextId() } }
    private val cards = listOf(Card(nextId(), "Hello card", "A greeting"), Card(nextId(), "Calendar card", "This month"), Card(nextId(), "Quote card", "A saying"))
    private val guides = listOf(
        Guide(nextId(), "First projection", "Put a card on the phone", listOf(Triple("Open the app", "image", 2), Triple("Hold the card", "image", 1), Triple("Watch it", "video", 3))),
        Guide(nextId(), "Bluetooth screens", "Pair a screen", listOf(Triple("Turn the screen on", "image", 1), Triple("Pair it", "image", 2)))
    )
    private val guideStepIds = guides.associate { guide -> guide.id to guide.steps.map { nextId() } }
    private val deviceStyles = listOf(
        DeviceStyle(nextId(), "INK-29", "White frame", "0a1b2c3d", 296, 128),
        DeviceStyle(nextId(), "INK-BLE-42", "Black frame", "", 400, 300)
    )
    private val firmwares = listOf(Firmware(nextId(), "INK-BLE-42", "1.2.0", 120), Firmware(nextId(), "MOTEE01", "9.9.0", 990))
    private val firmwarePackage: ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write("""{"manifest":{"application":{"bin_file":"app.bin","dat_file":"app.dat"}}}""".toByteArray())
            zip.putNextEntry(ZipEntry("app.bin"))
            zip.write(ByteArray(512) { it.toByte() })
            zip.putNextEntry(ZipEntry("app.dat"))
            zip.write(ByteArray(16))
        }
    }.toByteArray()
    private val stickerPacks = listOf(
        StickerPack("weather", "Weather", listOf("sun", "cloud", "rain")),
        StickerPack("faces", "Faces", listOf("smile", "wink"))
    )
    private val fontFile: File? = File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").takeIf { it.isFile }

    init {
        newUser(account = "demo", password = "demo1234", nickname = "Demo")
    }

    fun start(): InkakoStandInServer {
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = executor
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** The code last sent to this mobile number or e-mail address (what the SMS or mail would carry). */
    fun lastVerificationCode(target: String): String? = synchronized(lock) { codes[target]?.takeIf { !it.used }?.value }

    /** Adds [count] empty cloud galleries, "Album 1" on, to [account]'s, as its uploads would. */
    fun addGalleries(account: String, count: Int) = synchronized(lock) {
        val user = users.values.first { it.account == account }
        repeat(count) { index -> user.galleries += CloudGallery(nextId(), "Album ${index + 1}", now()) }
    }

    private fun nextId(): Long = nextId++

    private fun now(): String = Instant.now().toString()

    private fun newUser(account: String, password: String?, nickname: String): User {
        val user = User(nextId(), account, password, nickname)
        users[user.id] = user
        user.messages += Message(nextId(), "system", "Welcome", "Welcome to Inkako, ${nickname}.", "", now())
        user.messages += Message(nextId(), "activity", "Daily check-in", "Check in every day for points.", "inkako://tasks", now())
        user.messages += Message(nextId(), "system", "Cloud albums", "Your cloud albums are ready.", "inkako://cloud-gallery", now())
        // Archive holds more images than the app's first page.
        listOf("Travel" to 5, "Family" to 2, "Cards" to 0, "Archive" to 31).forEach { (title, count) ->
            val gallery = CloudGallery(nextId(), title, now())
            repeat(count) { index -> gallery.images += CloudImage(nextId(), gallery.id, "$title ${index + 1}", now()) }
            user.galleries += gallery
        }
        return user
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            if (exchange.requestMethod == "GET" && !path.startsWith("/api/")) {
                serveFile(exchange, path)
                return
            }
            val body = exchange.requestBody.use { it.readBytes() }
            val result = synchronized(lock) { route(exchange, path, body) }
            val msg = result.optString("msg", "ok")
            respondJson(exchange, 200, JSONObject().put("code", 200).put("msg", msg).put("data", result.opt("data")))
        } catch (error: ApiError) {
            respondJson(exchange, error.status, JSONObject().put("code", error.status).put("msg", error.message))
        } catch (error: Exception) {
            respondJson(exchange, 500, JSONObject().put("code", 500).put("msg", error.toString()))
        } finally {
            exchange.close()
        }
    }

    private fun respondJson(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun respondBytes(exchange: HttpExchange, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Returns `{"data": ..., "msg": ...}`; the envelope is added by [handle]. */
    private fun route(exchange: HttpExchange, path: String, raw: ByteArray): JSONObject {
        val method = exchange.requestMethod
        val query = parseQuery(exchange.requestURI.rawQuery)
        val json = if (method == "POST" && exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/json") && raw.isNotEmpty()) {
            JSONObject(String(raw, Charsets.UTF_8))
        } else {
            JSONObject()
        }
        Regex("/api/user/messages/(\\d+)/read").matchEntire(path)?.let { match ->
            val user = currentUser(exchange)
            val message = user.messages.firstOrNull { it.id == match.groupValues[1].toLong() } ?: throw ApiError(404, "message not found")
            if (message.readAt == null) message.readAt = now()
            return data(JSONObject().put("id", message.id))
        }
        Regex("/api/user/tasks/([^/]+)/claim").matchEntire(path)?.let { match ->
            return data(claimTask(currentUser(exchange), match.groupValues[1]))
        }
        return when ("$method $path") {
            "GET /api/app/bootstrap" -> data(bootstrap())
            "POST /api/sms/send/verify" -> sendCode(json.optString("mobile").trim())
            "POST /api/email/send/verify" -> sendCode(json.optString("email").trim())
            "POST /api/user/signin/sms" -> signInWithCode(json.optString("mobile").trim(), json.optString("verify_code"))
            "POST /api/user/signin/email" -> signInWithCode(json.optString("email").trim(), json.optString("verify_code"))
            "POST /api/user/signin/account" -> signInAccount(json.optString("account").trim(), json.optString("password"))
            "POST /api/user/signin/google" -> signInGoogle(json.optJSONObject("google_info") ?: JSONObject())
            "GET /api/user/check" -> currentUser(exchange).let { data(userJson(it, tokenOf(exchange))) }
            "POST /api/user/profile" -> updateProfile(exchange, json)
            "POST /api/user/avatar" -> uploadAvatar(exchange, raw)
            "POST /api/user/tasks/events" -> recordEvent(currentUser(exchange), json)
            "POST /api/user/delete" -> deleteAccount(exchange)
            "GET /api/user/messages" -> messages(currentUser(exchange), query)
            "POST /api/user/messages/read-all" -> currentUser(exchange).let { user ->
                val unread = user.messages.filter { it.readAt == null }
                unread.forEach { it.readAt = now() }
                data(JSONObject().put("count", unread.size))
            }
            "GET /api/user/score" -> currentUser(exchange).let { data(JSONObject().put("balance", it.score)) }
            "GET /api/user/score/logs" -> scoreLogs(currentUser(exchange), query)
            "GET /api/user/tasks" -> data(taskCenter(currentUser(exchange)))
            "GET /api/profile/banners" -> data(JSONObject().put("items", banners()))
            "POST /api/official-gallery/list" -> officialGalleryList(json)
            "POST /api/official-gallery/detail" -> officialGalleryDetail(json)
            "POST /api/card-recommend/list" -> cardList(json)
            "POST /api/beginner-guides/list" -> guideList(json)
            "POST /api/beginner-guides/detail" -> guideDetail(json)
            "POST /api/user-galleries/my/list" -> myGalleries(currentUser(exchange), json)
            "POST /api/user-galleries/detail" -> galleryDetail(currentUser(exchange), json)
            "POST /api/user-galleries/images/delete" -> deleteImages(currentUser(exchange), json)
            "POST /api/user-galleries/images/clear" -> clearImages(currentUser(exchange), json)
            "POST /api/user-galleries/delete" -> deleteGallery(currentUser(exchange), json)
            "POST /api/device/style" -> deviceStyle(json)
            "POST /api/feedback" -> submitFeedback(exchange, json)
            "POST /api/firmware/check" -> firmwareCheck(json)
            "POST /api/firmware/update-result" -> {
                firmwareReports += json
                data(JSONObject().put("recorded", true))
            }
            "POST /api/sticker-packs/list" -> stickerPackList(json)
            "POST /api/sticker-packs/detail" -> stickerPackDetail(json)
            "GET /api/app/fonts" -> data(JSONObject().put("items", fonts()))
            else -> throw ApiError(404, "no route $method $path")
        }
    }

    private fun data(value: Any?, msg: String = "ok"): JSONObject = JSONObject().put("data", value ?: JSONObject()).put("msg", msg)

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun <T> pageOf(items: List<T>, page: Int, perPage: Int): Pair<List<T>, Boolean> {
        val size = perPage.coerceIn(1, 100)
        val from = ((page.coerceAtLeast(1) - 1) * size).coerceAtMost(items.size)
        val to = (from + size).coerceAtMost(items.size)
        return items.subList(from, to) to (to < items.size)
    }

    private fun withIds(item: JSONObject, id: Long): JSONObject = item.put("id", id).put("", id)

    // ---- accounts ----

    private fun tokenOf(exchange: HttpExchange): String =
        exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()

    private fun currentUser(exchange: HttpExchange): User {
        val token = tokenOf(exchange)
        if (token.isBlank()) throw ApiError(401, "please sign in")
        val user = sessions[token]?.let { users[it] }
        if (user == null || user.deleted) throw ApiError(401, "session expired, please sign in again")
        return user
    }

    private fun userJson(user: User, token: String): JSONObject {
        val userObject = JSONObject()
            .put("id", user.id)
            .put("nickname", user.nickname)
            .put("username", user.nickname)
            .put("account", user.account)
            .put("avatar", user.avatar)
            .put("score", user.score)
        return JSONObject().put("token", token).put("user", userObject)
    }

    private fun openSession(user: User): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = user.id
        return data(userJson(user, token), "signed in")
    }

    private fun sendCode(target: String): JSONObject {
        if (target.isBlank()) throw ApiError(400, "mobile or e-mail required")
        val nowMillis = System.currentTimeMillis()
        val previous = codes[target]
        if (previous != null && nowMillis - previous.issuedAt < CodeIntervalSeconds * 1000L) {
            throw ApiError(429, "please wait before asking for another code")
        }
        val code = VerificationCode(String.format("%06d", random.nextInt(1_000_000)), nowMillis)
        codes[target] = code
        // Where the SMS or e-mail would go: the console of a standalone run.
        println("verification code for $target: ${code.value}")
        return data(JSONObject().put("interval_seconds", CodeIntervalSeconds), "code sent")
    }

    private fun signInWithCode(target: String, code: String): JSONObject {
        val issued = codes[target]
        if (issued == null || issued.used || System.currentTimeMillis() - issued.issuedAt > CodeLifetimeMillis || issued.value != code.trim()) {
            throw ApiError(400, "wrong or expired verification code")
        }
        issued.used = true
        val user = users.values.firstOrNull { it.account == target && !it.deleted }
            ?: newUser(target, null, "User ${target.substringBefore('@').takeLast(4)}")
        return openSession(user)
    }

    private fun signInAccount(account: String, password: String): JSONObject {
        val user = users.values.firstOrNull { it.account == account && !it.deleted && it.password != null }
        if (user == null || user.password != password) throw ApiError(401, "wrong account or password")
        return openSession(user)
    }

    private fun signInGoogle(info: JSONObject): JSONObject {
        val googleId = info.optString("").trim()
        if (info.optString("id_token").isBlank() || googleId.isBlank()) throw ApiError(401, "Google credential rejected")
        val existing = googleUsers[googleId]?.let { users[it] }?.takeIf { !it.deleted }
        val user = existing ?: newUser("google:$googleId", null, info.optString("display_name").ifBlank { "Google user" }).also {
            googleUsers[googleId] = it.id
        }
        return openSession(user)
    }

    private fun updateProfile(exchange: HttpExchange, json: JSONObject): JSONObject {
        val user = currentUser(exchange)
        val nickname = json.optString("nickname").ifBlank { json.optString("username") }.trim()
        if (nickname.isBlank()) throw ApiError(400, "nickname required")
        if (nickname.codePointCount(0, nickname.length) > 24) throw ApiError(400, "nickname longer than 24 characters")
        user.nickname = nickname
        return data(userJson(user, tokenOf(exchange)), "profile updated")
    }

    private fun uploadAvatar(exchange: HttpExchange, raw: ByteArray): JSONObject {
        val user = currentUser(exchange)
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = contentType.substringAfter("boundary=", "").trim()
        if (!contentType.startsWith("multipart/form-data") || boundary.isBlank()) throw ApiError(400, "multipart body required")
        val image = multipartPart(raw, boundary, "avatar") ?: throw ApiError(400, "avatar part missing")
        if (image.isEmpty() || image.size > 1_048_576) throw ApiError(413, "avatar must be 1 byte to 1 MiB")
        if (image.size < 3 || image[0] != 0xFF.toByte() || image[1] != 0xD8.toByte()) throw ApiError(400, "avatar is not a JPEG")
        val path = "/static/avatars/${user.id}-${nextId()}.jpg"
        avatars[path] = image
        user.avatar = path
        return data(userJson(user, tokenOf(exchange)), "avatar updated")
    }

    /** The bytes of the part named [name] in a multipart/form-data body. */
    private fun multipartPart(raw: ByteArray, boundary: String, name: String): ByteArray? {
        val text = String(raw, Charsets.ISO_8859_1)
        val delimiter = "--$boundary"
        return text.split(delimiter).drop(1).firstNotNullOfOrNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) return@firstNotNullOfOrNull null
            val headers = part.substring(0, headerEnd)
            if (!headers.contains("name=\"$name\"")) return@firstNotNullOfOrNull null
            part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun deleteAccount(exchange: HttpExchange): JSONObject {
        val user = currentUser(exchange)
        user.deleted = true
        sessions.values.removeAll { it == user.id }
        return data(JSONObject(), "account deletion submitted")
    }

    // ---- messages, score and tasks ----

    private fun messages(user: User, query: Map<String, String>): JSONObject {
        val page = query["page"]?.toIntOrNull() ?: 1
        val pageSize = query["page_size"]?.toIntOrNull() ?: 20
        val newestFirst = user.messages.sortedByDescending { it.id }
        val (items, _) = pageOf(newestFirst, page, pageSize)
        return data(
            JSONObject()
                .put("page", page)
                .put("page_size", pageSize)
                .put("total", user.messages.size)
                .put("unread_count", user.messages.count { it.readAt == null })
                .put("items", JSONArray(items.map { message ->
                    withIds(JSONObject(), message.id)
                        .put("message_id", message.id)
                        .put("category", message.category)
                        .put("type", message.category)
                        .put("title", message.title)
                        .put("body", message.body)
                        .put("deep_link", message.deepLink)
                        .put("image_url", "")
                        .put("read_at", message.readAt ?: JSONObject.NULL)
                        .put("created_at", message.createdAt)
                }))
        )
    }

    private fun addScore(user: User, amount: Int, scene: String, reason: String) {
        user.score += amount
        user.scoreLogs += ScoreLog(nextId(), amount, user.score, scene, reason, now())
    }

    private fun scoreLogs(user: User, query: Map<String, String>): JSONObject {
        val page = query["page"]?.toIntOrNull() ?: 1
        val pageSize = query["page_size"]?.toIntOrNull() ?: 20
        val (items, _) = pageOf(user.scoreLogs.sortedByDescending { it.id }, page, pageSize)
        return data(
            JSONObject()
                .put("balance", user.score)
                .put("permanent_balance", user.score)
                .put("package_balance", 0)
                .put("page", page)
                .put("page_size", pageSize)
                .put("total", user.scoreLogs.size)
                .put("items", JSONArray(items.map { log ->
                    withIds(JSONObject(), log.id)
                        .put("change_amount", log.change)
                        .put("balance_after", log.balanceAfter)
                        .put("scene", log.scene)
                        .put("reason", log.reason)
                        .put("remark", "")
                        .put("created_at", log.createdAt)
                }))
        )
    }

    private fun today(): LocalDate = LocalDate.now(ZoneOffset.UTC)

    private fun taskJson(user: User, task: TaskDef, index: Int): JSONObject {
        val checkedToday = user.lastCheckin == today()
        val current = if (task.taskType == "checkin") (if (checkedToday) 1 else 0) else (user.progress[task.code] ?: 0)
        val claimed = if (task.taskType == "checkin") checkedToday else task.code in user.claimed
        val canClaim = !claimed && (task.taskType == "checkin" || current >= task.target)
        return JSONObject()
            .put("id", index + 1)
            .put("code", task.code)
            .put("title", task.title)
            .put("subtitle", task.subtitle)
            .put("task_type", task.taskType)
            .put("reward_score", task.reward)
            .put("current_count", current)
            .put("target_count", task.target)
            .put("status", if (claimed) "claimed" else if (canClaim) "claimable" else "in_progress")
            .put("can_claim", canClaim)
            .put("claimed", claimed)
    }

    private fun taskCenter(user: User): JSONObject {
        val items = tasks.mapIndexed { index, task -> taskJson(user, task, index) }
        val groups = tasks.map { it.group }.distinct().map { key ->
            JSONObject()
                .put("key", key)
                .put("title", if (key == "daily") "Daily tasks" else "Newcomer tasks")
                .put("items", JSONArray(items.filter { item -> tasks.first { it.code == item.getString("code") }.group == key }))
        }
        return JSONObject()
            .put("balance", user.score)
            .put("checkin", JSONObject()
                .put("streak_count", if (user.lastCheckin == today() || user.lastCheckin == today().minusDays(1)) user.streak else 0)
                .put("claimed_today", user.lastCheckin == today())
                .put("reward_score", tasks.first { it.taskType == "checkin" }.reward))
            .put("groups", JSONArray(groups))
            .put("items", JSONArray(items))
    }

    private fun claimTask(user: User, code: String): JSONObject {
        val task = tasks.firstOrNull { it.code == code } ?: throw ApiError(404, "unknown task $code")
        var bonus = 0
        if (task.taskType == "checkin") {
            if (user.lastCheckin == today()) throw ApiError(409, "already checked in today")
            user.streak = if (user.lastCheckin == today().minusDays(1)) user.streak + 1 else 1
            user.lastCheckin = today()
            if (user.streak % 7 == 0) bonus = 10
        } else {
            if (task.code in user.claimed) throw ApiError(409, "reward already claimed")
            if ((user.progress[task.code] ?: 0) < task.target) throw ApiError(400, "task not completed yet")
            user.claimed += task.code
        }
        addScore(user, task.reward + bonus, "task", task.title)
        return JSONObject().put("balance_after", user.score).put("score_amount", task.reward).put("bonus_score", bonus)
    }

    private fun recordEvent(user: User, json: JSONObject): JSONObject {
        val code = json.optString("event_code")
        val key = json.optString("idempotency_key").ifBlank { UUID.randomUUID().toString() }
        val task = tasks.firstOrNull { it.code == code } ?: throw ApiError(404, "unknown event $code")
        val recorded = user.eventKeys.add(key)
        if (recorded) user.progress[task.code] = ((user.progress[task.code] ?: 0) + 1).coerceAtMost(task.target)
        return data(JSONObject().put("recorded", recorded))
    }

    // ---- official content ----

    private fun bootstrap(): JSONObject = JSONObject()
        .put("reward_video", JSONObject().put("enabled", false))
        .put("ai_generation", JSONObject().put("enabled", false).put("archive_retention_days", 30))
        .put("beta_application", JSONObject().put("enabled", false))
        .put("login_methods", JSONObject().put("apple", false).put("sms", true).put("email", true).put("password", true))

    private fun banners(): JSONArray = JSONArray(listOf(
        withIds(JSONObject(), 1).put("title", "New cards").put("subtitle", "Fresh designs this week").put("image_url", "/static/banners/1.png").put("link", "inkako://official-recommend"),
        withIds(JSONObject(), 2).put("title", "Guides").put("subtitle", "Learn the basics").put("image_url", "/static/banners/2.png").put("link", "inkako://guide")
    ))

    private fun officialGalleryList(json: JSONObject): JSONObject {
        val (items, more) = pageOf(officialGalleries, json.optInt("page", 1), json.optInt("per_page", 20))
        return data(JSONObject().put("more", more).put("list", JSONArray(items.map { gallery ->
            val imageIds = officialImageIds.getValue(gallery.id)
            withIds(JSONObject(), gallery.id)
                .put("title", gallery.title)
                .put("subtitle", gallery.subtitle)
                .put("cover_url", "/static/official/${imageIds.first()}.png")
                .put("image_count", imageIds.size)
                .put("preview_images", JSONArray(imageIds.take(4).map { JSONObject().put("thumb_url", "/static/official/$it.png") }))
        })))
    }

    private fun officialGalleryDetail(json: JSONObject): JSONObject {
        val galleryId = json.optLong("", 0L)
        val gallery = officialGalleries.firstOrNull { it.id == galleryId } ?: throw ApiError(404, "gallery not found")
        val all = officialImageIds.getValue(gallery.id).mapIndexed { index, id ->
            withIds(JSONObject(), id)
                .put("title", gallery.imageTitles[index])
                .put("subtitle", gallery.title)
                .put("image_url", "/static/official/$id.png")
                .put("sort_order", gallery.imageTitles.size - index)
        }
        val (items, more) = pageOf(all, json.optInt("page", 1), json.optInt("per_page", 50))
        return data(JSONObject().put("more", more).put("list", JSONArray(items)))
    }

    private fun cardList(json: JSONObject): JSONObject {
        val (items, more) = pageOf(cards, json.optInt("page", 1), json.optInt("per_page", 50))
        return data(JSONObject().put("more", more).put("list", JSONArray(items.map { card ->
            withIds(JSONObject(), card.id)
                .put("title", card.title)
                .put("subtitle", card.subtitle)
                .put("image_url", "/static/cards/${card.id}.png")
                .put("width", 250)
                .put("height", 128)
        })))
    }

    private fun guideList(json: JSONObject): JSONObject {
        val (items, more) = pageOf(guides, json.optInt("page", 1), json.optInt("per_page", 20))
        return data(JSONObject().put("more", more).put("list", JSONArray(items.map { guide ->
            withIds(JSONObject(), guide.id)
                .put("title", guide.title)
                .put("subtitle", guide.subtitle)
                .put("cover_url", "/static/guides/${guide.id}.png")
                .put("link_url", "")
        })))
    }

    private fun guideDetail(json: JSONObject): JSONObject {
        val guide = guides.firstOrNull { it.id == json.optLong("category_id", 0L) } ?: throw ApiError(404, "guide not found")
        val all = guide.steps.mapIndexed { index, (title, mediaType, sortOrder) ->
            val id = guideStepIds.getValue(guide.id)[index]
            withIds(JSONObject(), id)
                .put("title", title)
                .put("subtitle", guide.title)
                .put("image_url", "/static/guides/steps/$id.png")
                .put("media_type", mediaType)
                .put("video_url", if (mediaType == "video") "/static/guides/steps/$id.mp4" else "")
                .put("link_url", "")
                .put("sort_order", sortOrder)
        }
        val (items, more) = pageOf(all, json.optInt("page", 1), json.optInt("per_page", 50))
        return data(JSONObject().put("more", more).put("list", JSONArray(items)))
    }

    // ---- cloud galleries ----

    private fun imageJson(image: CloudImage): JSONObject = withIds(JSONObject(), image.id)
        .put("gallery_id", image.galleryId)
        .put("title", image.title)
        .put("image_url", "/static/cloud/${image.id}.png")
        .put("thumb_url", "/static/cloud/${image.id}.png")
        .put("width", 120)
        .put("height", 90)
        .put("updated_at", image.updatedAt)

    private fun myGalleries(user: User, json: JSONObject): JSONObject {
        val (items, more) = pageOf(user.galleries, json.optInt("page", 1), json.optInt("per_page", 20))
        return data(JSONObject().put("more", more).put("list", JSONArray(items.map { gallery ->
            withIds(JSONObject(), gallery.id)
                .put("title", gallery.title)
                .put("owner_name", user.nickname)
                .put("cover_url", gallery.images.firstOrNull()?.let { "/static/cloud/${it.id}.png" } ?: "")
                .put("image_count", gallery.images.size)
                .put("preview_images", JSONArray(gallery.images.take(4).map { JSONObject().put("thumb_url", "/static/cloud/${it.id}.png") }))
                .put("updated_at", gallery.updatedAt)
        })))
    }

    private fun ownedGallery(user: User, json: JSONObject): CloudGallery =
        user.galleries.firstOrNull { it.id == json.optLong("gallery_id", 0L) } ?: throw ApiError(404, "gallery not found")

    private fun galleryDetail(user: User, json: JSONObject): JSONObject {
        val gallery = ownedGallery(user, json)
        val (items, more) = pageOf(gallery.images, json.optInt("page", 1), json.optInt("per_page", 30))
        return data(JSONObject().put("more", more).put("list", JSONArray(items.map(::imageJson))))
    }

    private fun removedImages(gallery: CloudGallery, removed: List<CloudImage>): JSONObject {
        gallery.images.removeAll(removed)
        gallery.updatedAt = now()
        return data(JSONObject().put("count", removed.size).put("storage_deleted", removed.size).put("storage_failed", 0).put("storage_skipped", 0))
    }

    private fun deleteImages(user: User, json: JSONObject): JSONObject {
        val gallery = ownedGallery(user, json)
        val ids = json.optJSONArray("image_ids") ?: JSONArray()
        val wanted = (0 until ids.length()).map { ids.optLong(it) }.toSet()
        return removedImages(gallery, gallery.images.filter { it.id in wanted })
    }

    private fun clearImages(user: User, json: JSONObject): JSONObject {
        val gallery = ownedGallery(user, json)
        return removedImages(gallery, gallery.images.toList())
    }

    private fun deleteGallery(user: User, json: JSONObject): JSONObject {
        val gallery = ownedGallery(user, json)
        user.galleries.remove(gallery)
        return data(JSONObject().put("count", gallery.images.size).put("storage_deleted", gallery.images.size).put("storage_failed", 0).put("storage_skipped", 0))
    }

    // ---- devices, feedback, stickers, fonts ----

    private fun deviceStyle(json: JSONObject): JSONObject {
        val model = json.optString("model").trim()
        val style = deviceStyles.firstOrNull { it.model.equals(model, ignoreCase = true) } ?: return data(JSONObject())
        val modelJson = withIds(JSONObject(), style.id + 1000)
            .put("model", style.model)
            .put("hardware_model", style.model)
            .put("width", style.width + 40)
            .put("height", style.height + 40)
            .put("screen_x", 20)
            .put("screen_y", 20)
            .put("screen_width", style.width)
            .put("screen_height", style.height)
            .put("screen_pixel_width", style.width)
            .put("screen_pixel_height", style.height)
            .put("color_count", json.optInt("colorCount", 2))
        return data(JSONObject().put("style", withIds(JSONObject(), style.id)
            .put("block_data", style.blockData)
            .put("model_id", style.id + 1000)
            .put("name", style.name)
            .put("src", "/static/styles/${style.id}.png")
            .put("thumb", "/static/styles/${style.id}.png")
            .put("model", modelJson)))
    }

    private fun submitFeedback(exchange: HttpExchange, json: JSONObject): JSONObject {
        val content = json.optString("content").trim()
        if (content.isBlank()) throw ApiError(400, "feedback is empty")
        val token = tokenOf(exchange)
        val userId = sessions[token]
        feedback += JSONObject().put("user_id", userId ?: 0).put("content", content).put("contact", json.optString("contact"))
        return data(JSONObject().put("count", feedback.size), "thanks for the feedback")
    }

    private fun versionParts(version: String): List<Int> = version.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }

    private fun isNewer(remote: String, current: String): Boolean {
        val a = versionParts(remote)
        val b = versionParts(current)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun firmwareCheck(json: JSONObject): JSONObject {
        val model = json.optString("targetModel").ifBlank { json.optString("model") }.trim()
        val current = json.optString("firmwareVersion")
        val firmware = firmwares.firstOrNull { it.model.equals(model, ignoreCase = true) }
        val result = JSONObject()
            .put("update_available", firmware != null && isNewer(firmware.version, current))
            .put("current_version", current.ifBlank { JSONObject.NULL })
        if (firmware != null) {
            result.put("firmware", withIds(JSONObject(), firmware.id)
                .put("target_model", firmware.model)
                .put("transport_type", "ble")
                .put("version", firmware.version)
                .put("version_code", firmware.versionCode)
                .put("file_url", "/static/firmware/${firmware.model}-${firmware.version}.zip")
                .put("file_size", firmwarePackage.size)
                .put("checksum", "")
                .put("release_notes", "Stability fixes")
                .put("force_update", false))
        }
        return data(result)
    }

    private fun stickerPackList(json: JSONObject): JSONObject {
        val (items, more) = pageOf(stickerPacks, json.optInt("page", 1), json.optInt("per_page", 30))
        return data(JSONObject().put("more", more).put("list", JSONArray(items.map { pack ->
            JSONObject().put("id", pack.id).put("title", pack.title).put("cover_url", "/static/stickers/${pack.id}/${pack.stickers.first()}.png")
        })))
    }

    private fun stickerPackDetail(json: JSONObject): JSONObject {
        val pack = stickerPacks.firstOrNull { it.id == json.optString("category_id") } ?: throw ApiError(404, "sticker pack not found")
        val (items, more) = pageOf(pack.stickers, json.optInt("page", 1), json.optInt("per_page", 30))
        return data(JSONObject().put("more", more).put("list", JSONArray(items.map { name ->
            val url = "/static/stickers/${pack.id}/$name.png"
            JSONObject().put("id", "${pack.id}-$name").put("image_url", url)
                .put("picture", JSONObject().put("url", url).put("width", 120.0).put("height", 90.0))
        })))
    }

    private fun fonts(): JSONArray {
        val file = fontFile ?: return JSONArray()
        return JSONArray(listOf(
            JSONObject()
                .put("", "dejavu-sans")
                .put("family_name", "DejaVu Sans")
                .put("name", "DejaVu Sans")
                .put("preview_url", "/static/fonts/dejavu-sans.png")
                .put("faces", JSONArray(listOf(
                    JSONObject()
                        .put("", "regular")
                        .put("font_weight", 400)
                        .put("font_style", "normal")
                        .put("download_url", "/static/fonts/${file.name}")
                        .put("file_size", file.length())
                        .put("sha256", "")
                        .put("cache_key", "dejavu-sans-400")
                )))
        ))
    }

    // ---- files ----

    private fun serveFile(exchange: HttpExchange, path: String) {
        when {
            path in avatars -> respondBytes(exchange, "image/jpeg", avatars.getValue(path))
            path.startsWith("/static/firmware/") && path.endsWith(".zip") -> respondBytes(exchange, "application/zip", firmwarePackage)
            path.startsWith("/static/fonts/") && fontFile != null && path.endsWith("/${fontFile.name}") ->
                respondBytes(exchange, "font/ttf", fontFile.readBytes())
            path.startsWith("/static/") && path.endsWith(".png") -> respondBytes(exchange, "image/png", png(path))
            path == "/privacy-policy" || path == "/user-agreement" ->
                respondBytes(exchange, "text/html; charset=utf-8", "<html><body><h1>${path.trim('/')}</h1></body></html>".toByteArray())
            else -> {
                exchange.sendResponseHeaders(404, -1)
            }
        }
    }

    /** A small picture whose colour follows the path, so each asset looks different. */
    private fun png(path: String): ByteArray {
        val (width, height) = if (path.startsWith("/static/cards/")) 250 to 128 else 120 to 90
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(path.hashCode() or 0x404040)
        graphics.fillRect(0, 0, width, height)
        graphics.color = Color.WHITE
        graphics.fillRect(width / 4, height / 4, width / 2, height / 2)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        const val CodeIntervalSeconds = 60
        private const val CodeLifetimeMillis = 5 * 60 * 1000L
    }
}

/** Runs the stand-in on 127.0.0.1 (port from the first argument, default 9800) until the process is stopped. */
fun main(args: Array<String>) {
    val server = InkakoStandInServer(args.firstOrNull()?.toIntOrNull() ?: 9800).start()
    println("Inkako stand-in server at ${server.rootUrl}")
}
