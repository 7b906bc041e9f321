/*
 * A stand-in of the restaurant's backend, for the start and for trying the app: NOT the real server.
 * It keeps everything in memory, computes every answer from that state (no canned answers) and
 * pushes a WebSocket text frame to every open socket on each change. Operator calls under
 * /operator/ play the restaurant's dashboard and till.
 */
package com.welromex.dbs.tv.stub

import java.io.Closeable
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer

/**
 * The restaurant's backend in one process. [start] binds 127.0.0.1 and returns the base URL.
 *
 * Operator routes (answers are plain text; 404 when the code / order is unknown):
 * - `POST operator/pairings/{code}/confirm` | `/cancel` | `/expire`
 * - `POST operator/orders` with JSON `{"customerName":"Ana","type":"TAKE_AWAY","tableLabel":"T4","note":"…",
 *   "items":[{"name":"Burger","quantity":2,"variantName":"Large","addOns":["Cheese"],"note":"no onion"}]}`
 *   (only customerName and items[].name required; type DINE_IN | TAKE_AWAY | DELIVERY, default DINE_IN),
 *   or with no body: `?customerName=Ana&item=Burger&item=Fries&type=…&tableLabel=…`; answers the order number
 * - `POST operator/orders/{orderNumber}/status?status=READY` (PLACED, ACCEPTED, PREPARING, READY, COMPLETED, CANCELLED)
 * - `POST operator/boards/kitchen/off` | `on`, `POST operator/boards/pickup/off` | `on`
 * - `POST operator/releases?version=1.5.0&mandatory=true`
 * - `POST operator/tokens/revoke` (every access token stops working; refresh tokens still do)
 * - `GET operator/state`
 */
class StandInBackend(
    val restaurantName: String = "Stand-in Bistro",
    val branch: String? = "Main Street",
    val announceLanguages: List<String> = listOf("en", "es"),
    val ringSeconds: Int = 6,
) : Closeable {

    /** One line of an order; only name is required. */
    @Serializable
    data class Item(
        val name: String, val quantity: Int = 1, val variantName: String? = null,
        val addOns: List<String> = emptyList(), val note: String? = null,
    )

    @Serializable
    private class NewOrder(
        val customerName: String, val items: List<Item>, val type: String = "DINE_IN",
        val tableLabel: String? = null, val note: String? = null,
    )

    private class Pairing(val id: String, val code: String, val kind: String, val expiresAt: Instant, var status: String = "PENDING")
    private class Device(val id: Int, val kind: String, var accessToken: String? = null, var refreshToken: String = "")
    private class Order(
        val id: String, val number: Int, val customerName: String, val items: List<Item>, val type: String,
        val tableLabel: String?, val note: String?, val placedAt: Instant, var status: String = "PLACED",
    )
    private class Release(val version: String, val mandatory: Boolean, val apk: ByteArray, val date: Instant)

    private val json = Json { ignoreUnknownKeys = true }
    private val server = MockWebServer()
    private val random = SecureRandom()
    private val pairings = mutableListOf<Pairing>()
    private val devices = mutableListOf<Device>()
    private val orders = mutableListOf<Order>()
    private val tickets = mutableSetOf<String>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val boardEnabled = mutableMapOf(KITCHEN to true, PICKUP to true)
    private var release: Release? = null
    private var lastDeviceId = 0
    private var baseUrl = ""
    private val pinger = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-ping").apply { isDaemon = true } }

    /** Keeps every open socket in [sockets]; a PONG (or any other frame) from the app is accepted. */
    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket; webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
    }

    /** Asked first for every request; a non-null answer replaces the stand-in's own (tests use it). */
    @Volatile var intercept: (RecordedRequest) -> MockResponse? = { null }

    /** Starts serving on 127.0.0.1 ([port] 0 picks a free one); returns the base URL, ending in "/". */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandInBackend) {
                try { intercept(request) ?: route(request) } catch (e: IllegalArgumentException) { text(400, "${e.message}\n") }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${server.port}/"
        pinger.scheduleAtFixedRate({ sockets.forEach { it.send("""{"type":"PING"}""") } }, 20, 20, TimeUnit.SECONDS)
        return baseUrl
    }

    override fun close() {
        pinger.shutdownNow()
        sockets.forEach { it.close(1001, "stand-in stopping") }
        server.close()
    }

    @Synchronized fun confirmPairing(code: String): Boolean = movePairing(code, "CONFIRMED")
    @Synchronized fun cancelPairing(code: String): Boolean = movePairing(code, "CANCELLED")
    @Synchronized fun expirePairing(code: String): Boolean = movePairing(code, "EXPIRED")

    /** Codes of the pairings still waiting for the dashboard's confirmation, newest last. */
    @Synchronized fun pendingPairingCodes(): List<String> = pairings.filter { current(it) == "PENDING" }.map { it.code }

    /** Places a new order (status PLACED) and returns its order number. */
    @Synchronized
    fun addOrder(
        customerName: String, items: List<Item>, type: String = "DINE_IN", tableLabel: String? = null, note: String? = null,
    ): Int {
        require(items.isNotEmpty()) { "an order needs at least one item" }
        require(type in TYPES) { "type must be one of $TYPES" }
        val number = orders.size + 1
        orders += Order("ord-$number", number, customerName, items, type, tableLabel, note, now())
        notifySockets("ORDERS_CHANGED")
        return number
    }

    @Synchronized
    fun setOrderStatus(orderNumber: Int, status: String): Boolean {
        require(status in STATUSES) { "status must be one of $STATUSES" }
        val order = orders.firstOrNull { it.number == orderNumber } ?: return false
        order.status = status
        notifySockets("ORDERS_CHANGED")
        return true
    }

    /** [kind] is "TV_KITCHEN" or "TV_PICKUP". */
    @Synchronized
    fun setBoardEnabled(kind: String, enabled: Boolean) {
        require(kind in boardEnabled) { "kind must be $KITCHEN or $PICKUP" }
        boardEnabled[kind] = enabled
        notifySockets("BOARDS_CHANGED")
    }

    /** Publishes [version] for platform androidtv, served with generated APK bytes and their SHA-256. */
    @Synchronized
    fun publishRelease(version: String, mandatory: Boolean = false) {
        val apk = "Stand-in APK of Welromex TV $version\n".repeat(1024).toByteArray()
        release = Release(version, mandatory, apk, now())
        notifySockets("RELEASE_PUBLISHED")
    }

    /** Every access token stops working, so the app's next call gets 401 and it refreshes. */
    @Synchronized
    fun revokeAccessTokens() = devices.forEach { it.accessToken = null }.also { notifySockets("TOKENS_REVOKED") }

    @Synchronized
    fun state(): String = buildString {
        appendLine("restaurant: $restaurantName${branch?.let { " ($it)" } ?: ""}, boards: $boardEnabled")
        appendLine("pairings: " + pairings.joinToString { "${it.code} ${it.kind} ${current(it)}" })
        appendLine("devices: " + devices.joinToString { "#${it.id} ${it.kind}${if (it.accessToken == null) " (revoked)" else ""}" })
        appendLine("sockets open: ${sockets.size}, release: ${release?.let { "${it.version} mandatory=${it.mandatory}" }}")
        orders.forEach { o -> appendLine("order ${o.number} ${o.status} ${o.type} ${o.customerName}: " + o.items.joinToString { "${it.quantity}x ${it.name}" }) }
    }

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.url
        val key = "${r.method} ${url.encodedPath}"
        fun m(pattern: String) = Regex(pattern).matchEntire(key)?.groupValues?.drop(1)
        val body = r.body?.utf8().orEmpty()
        val device = r.headers["Authorization"]?.removePrefix("Bearer ")
            ?.let { token -> devices.firstOrNull { it.accessToken == token } }
        fun authed(block: (Device) -> MockResponse) = device?.let(block) ?: text(401, "missing or invalid access token\n")
        fun board(kind: String, block: () -> MockResponse) = authed { if (boardEnabled[kind] == true) block() else text(403, "board disabled\n") }

        m("POST /api/device/pair/start")?.let { return pairStart(body) }
        m("GET /api/device/pair/([^/]+)/status")?.let { (id) ->
            val p = pairings.firstOrNull { it.id == id } ?: return text(404, "unknown pairing\n")
            return ok(buildJsonObject { put("status", current(p)); if (p.status == "CONFIRMED") put("restaurantName", restaurantName) })
        }
        m("POST /api/device/pair/exchange")?.let { return exchange(body) }
        m("POST /api/device/token/refresh")?.let {
            val token = json.parseToJsonElement(body).jsonObject["refreshToken"]?.jsonPrimitive?.content
            val d = devices.firstOrNull { it.refreshToken == token } ?: return text(401, "unknown refresh token\n")
            return ok(issueTokens(d))
        }
        m("GET /api/device/session")?.let { return authed { d -> ok(session(d)) } }
        m("POST /api/device/logout")?.let { return authed { d -> devices -= d; ok(buildJsonObject { put("success", true) }) } }
        m("POST /api/device/ws/ticket")?.let {
            return authed { ok(buildJsonObject { put("ticket", token("wst").also { tickets += it }) }) }
        }
        m("GET /api/ws/connect")?.let {
            if (!tickets.remove(url.queryParameter("ticket") ?: "")) return text(401, "bad ticket\n")
            return MockResponse.Builder().webSocketUpgrade(socketListener).build()
        }
        m("GET /api/device/tv/kitchen/orders")?.let { return board(KITCHEN) { ok(kitchenFeed()) } }
        m("PATCH /api/device/tv/kitchen/orders/([^/]+)/status")?.let { (id) ->
            return board(KITCHEN) {
                val order = orders.firstOrNull { it.id == id } ?: return@board text(404, "unknown order\n")
                val req = json.parseToJsonElement(body).jsonObject
                setOrderStatus(order.number, req["status"]?.jsonPrimitive?.content.orEmpty())
                ok(buildJsonObject { putJsonObject("order") { put("id", order.id); put("status", order.status) } })
            }
        }
        m("GET /api/device/tv/pickup")?.let { return board(PICKUP) { ok(pickupFeed()) } }
        m("GET /api/order/announce-(text|audio)")?.let { (what) ->
            val number = url.queryParameter("orderNumber")?.toIntOrNull() ?: return text(400, "orderNumber required\n")
            val lang = url.queryParameter("lang").orEmpty().substringBefore('-').lowercase()
            val phrases = PHRASES[lang] ?: return text(404, "no announcements in '$lang'\n")
            val name = url.queryParameter("name")?.takeIf { it.isNotBlank() }
            val text = if (name != null) phrases.first.format(number, name) else phrases.second.format(number)
            // The "speech" is a 0.3 s tone whose pitch follows the order number.
            return if (what == "text") ok(buildJsonObject { put("text", text) })
            else bytes("audio/wav", wav(0.3, 440.0 + 40 * (number % 10)))
        }
        m("GET /media/kitchen-alert.wav")?.let { return bytes("audio/wav", wav(0.6, 880.0, 1320.0)) }
        m("GET /media/waiting-track.wav")?.let { return bytes("audio/wav", wav(3.0, 262.0, 330.0, 392.0)) }
        m("GET /api/app-updates/latest")?.let { return ok(latestRelease()) }
        m("GET /downloads/welromex-tv-(.+)\\.apk")?.let { (v) ->
            val rel = release?.takeIf { it.version == v } ?: return text(404, "no such release\n")
            return bytes("application/vnd.android.package-archive", rel.apk)
        }
        m("POST /operator/pairings/([A-Za-z]+)/(confirm|cancel|expire)")?.let { (code, action) ->
            return done(movePairing(code, mapOf("confirm" to "CONFIRMED", "cancel" to "CANCELLED", "expire" to "EXPIRED").getValue(action)))
        }
        m("POST /operator/orders")?.let {
            val o = if (body.isNotBlank()) json.decodeFromString(NewOrder.serializer(), body)
            else NewOrder(url.queryParameter("customerName") ?: throw IllegalArgumentException("customerName required"),
                url.queryParameterValues("item").filterNotNull().map { Item(it) },
                url.queryParameter("type") ?: "DINE_IN", url.queryParameter("tableLabel"), url.queryParameter("note"))
            return text(200, "${addOrder(o.customerName, o.items, o.type, o.tableLabel, o.note)}\n")
        }
        m("POST /operator/orders/(\\d+)/status")?.let { (n) ->
            return done(setOrderStatus(n.toInt(), url.queryParameter("status").orEmpty()))
        }
        m("POST /operator/boards/(kitchen|pickup)/(on|off)")?.let { (b, s) ->
            setBoardEnabled(if (b == "kitchen") KITCHEN else PICKUP, s == "on"); return done(true)
        }
        m("POST /operator/releases")?.let {
            val version = url.queryParameter("version") ?: throw IllegalArgumentException("version required")
            publishRelease(version, url.queryParameter("mandatory") == "true"); return done(true)
        }
        m("POST /operator/tokens/revoke")?.let { revokeAccessTokens(); return done(true) }
        m("GET /operator/state")?.let { return text(200, state()) }
        return text(404, "no such route: $key\n")
    }

    private fun pairStart(body: String): MockResponse {
        val kind = json.parseToJsonElement(body).jsonObject["kind"]?.jsonPrimitive?.content
        require(kind != null && kind in boardEnabled) { "kind must be $KITCHEN or $PICKUP" }
        var code: String
        do code = (1..6).map { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("")
        while (pairings.any { it.code == code })
        val p = Pairing(token("pair"), code, kind, now().plus(10, ChronoUnit.MINUTES)).also { pairings += it }
        return ok(buildJsonObject { put("pairingId", p.id); put("code", p.code); put("expiresAt", p.expiresAt.toString()) })
    }

    private fun exchange(body: String): MockResponse {
        val req = json.parseToJsonElement(body).jsonObject
        val p = pairings.firstOrNull {
            it.id == req["pairingId"]?.jsonPrimitive?.content && it.code == req["code"]?.jsonPrimitive?.content
        } ?: return text(404, "unknown pairing\n")
        if (current(p) != "CONFIRMED") return text(409, "pairing is ${current(p)}\n")
        if (boardEnabled[p.kind] != true) return text(403, "board disabled\n")
        p.status = "EXCHANGED"
        val d = Device(++lastDeviceId, p.kind).also { devices += it }
        val tokens = issueTokens(d)
        return ok(buildJsonObject {
            tokens.forEach { (k, v) -> put(k, v) }
            put("accessTokenExpiresIn", 3600); put("deviceId", "dev-${d.id}"); put("kind", d.kind)
            putJsonObject("restaurant") { put("name", restaurantName); put("branch", branch) }
        })
    }

    private fun issueTokens(d: Device): JsonObject {
        d.accessToken = token("acc")
        d.refreshToken = token("ref")
        return buildJsonObject { put("accessToken", d.accessToken); put("refreshToken", d.refreshToken) }
    }

    private fun session(d: Device) = buildJsonObject {
        put("kind", d.kind); put("restaurantName", restaurantName)
        put("deviceName", (if (d.kind == KITCHEN) "Kitchen Display " else "Pickup Board ") + d.id)
        put("kitchenEnabled", boardEnabled[KITCHEN]); put("pickupEnabled", boardEnabled[PICKUP])
        put("tvEnabled", boardEnabled.values.any { it })
    }

    private fun active() = orders.filter { it.status != "COMPLETED" && it.status != "CANCELLED" }.sortedBy { it.placedAt }

    private fun kitchenFeed() = buildJsonObject {
        putJsonArray("orders") {
            active().forEach { o ->
                add(buildJsonObject {
                    put("id", o.id); put("orderNumber", o.number); put("status", o.status); put("type", o.type)
                    put("customerName", o.customerName); put("tableLabel", o.tableLabel); put("note", o.note)
                    put("placedAt", o.placedAt.toString())
                    putJsonArray("items") {
                        o.items.forEachIndexed { i, it ->
                            add(buildJsonObject {
                                put("id", "${o.id}-${i + 1}"); put("name", it.name); put("quantity", it.quantity)
                                put("variantName", it.variantName); put("note", it.note)
                                putJsonArray("addOns") { it.addOns.forEach { a -> add(a) } }
                            })
                        }
                    }
                })
            }
        }
        put("kitchenOrderAudioUrl", "${baseUrl}media/kitchen-alert.wav")
        put("kitchenOrderRingSeconds", ringSeconds)
    }

    private fun pickupFeed() = buildJsonObject {
        put("restaurantName", restaurantName); put("branch", branch)
        putJsonArray("orders") {
            active().forEach { o ->
                add(buildJsonObject { put("orderNumber", o.number); put("status", o.status); put("customerName", o.customerName) })
            }
        }
        putJsonArray("announceLanguages") { announceLanguages.forEach { add(it) } }
        put("waitingTrackAudioUrl", "${baseUrl}media/waiting-track.wav")
        put("serverTime", Instant.now().toString())
    }

    private fun latestRelease() = buildJsonObject {
        val rel = release
        if (rel == null) { put("success", false); put("error", "no release published"); return@buildJsonObject }
        put("success", true); put("version", rel.version); put("mandatory", rel.mandatory)
        put("download_url", "${baseUrl}downloads/welromex-tv-${rel.version}.apk")
        put("checksum", MessageDigest.getInstance("SHA-256").digest(rel.apk).joinToString("") { "%02x".format(it) })
        put("file_size", rel.apk.size); put("release_date", rel.date.toString())
        putJsonArray("release_notes") { add("Stand-in release ${rel.version}") }
    }

    /** A pending pairing past its expiry reads as EXPIRED. */
    private fun current(p: Pairing) = if (p.status == "PENDING" && now().isAfter(p.expiresAt)) "EXPIRED" else p.status

    private fun movePairing(code: String, status: String): Boolean {
        val p = pairings.lastOrNull { it.code.equals(code, ignoreCase = true) && current(it) == "PENDING" } ?: return false
        p.status = status
        notifySockets("PAIRING_CHANGED")
        return true
    }

    private fun notifySockets(type: String) = sockets.forEach { it.send("""{"type":"$type"}""") }

    private fun token(prefix: String) = prefix + "-" + ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS)

    private fun ok(body: JsonElement) = MockResponse.Builder().setHeader("Content-Type", "application/json").body(body.toString()).build()

    private fun text(code: Int, body: String) =
        MockResponse.Builder().code(code).setHeader("Content-Type", "text/plain; charset=utf-8").body(body).build()

    private fun done(found: Boolean) = if (found) text(200, "ok\n") else text(404, "not found\n")

    private fun bytes(type: String, data: ByteArray) = MockResponse.Builder().setHeader("Content-Type", type).body(Buffer().write(data)).build()

    /** PCM 16-bit mono WAV at 16 kHz: the given tones mixed, faded in and out. */
    private fun wav(seconds: Double, vararg hz: Double): ByteArray {
        val rate = 16_000
        val n = (rate * seconds).toInt()
        val out = Buffer().writeUtf8("RIFF").writeIntLe(36 + 2 * n).writeUtf8("WAVEfmt ").writeIntLe(16)
            .writeShortLe(1).writeShortLe(1).writeIntLe(rate).writeIntLe(rate * 2).writeShortLe(2).writeShortLe(16)
            .writeUtf8("data").writeIntLe(2 * n)
        for (i in 0 until n) {
            val fade = minOf(1.0, i / 400.0, (n - i) / 400.0)
            val s = hz.sumOf { sin(2 * PI * it * i / rate) } / hz.size
            out.writeShortLe((s * fade * 0.4 * Short.MAX_VALUE).toInt())
        }
        return out.readByteArray()
    }

    companion object {
        const val KITCHEN = "TV_KITCHEN"
        const val PICKUP = "TV_PICKUP"
        private const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ"
        private val TYPES = listOf("DINE_IN", "TAKE_AWAY", "DELIVERY")
        private val STATUSES = listOf("PLACED", "ACCEPTED", "PREPARING", "READY", "COMPLETED", "CANCELLED")
        /** announce-text / announce-audio speak these languages: (with name, without name). */
        private val PHRASES = mapOf(
            "en" to ("Order %d for %s is ready" to "Order %d is ready"),
            "es" to ("Pedido %d para %s está listo" to "Pedido %d está listo"),
            "fr" to ("Commande %d pour %s est prête" to "Commande %d est prête"),
            "de" to ("Bestellung %d für %s ist fertig" to "Bestellung %d ist fertig"),
            "pt" to ("Pedido %d para %s está pronto" to "Pedido %d está pronto"),
        )
    }
}

/** Runs the stand-in alone: `StandInBackendKt [port]` (default 8080). */
fun main(args: Array<String>) {
    val backend = StandInBackend()
    val url = backend.start(args.firstOrNull()?.toInt() ?: 8080)
    Runtime.getRuntime().addShutdownHook(Thread { backend.close() })
    println("Stand-in restaurant backend (not the real server) at $url")
    println(
        """
        |Operator calls (curl -X POST unless GET):
        |  ${url}operator/pairings/{code}/confirm | cancel | expire
        |  ${url}operator/orders  -H 'Content-Type: application/json' -d '{"customerName":"Ana","items":[{"name":"Burger","quantity":2}]}'
        |  ${url}operator/orders?customerName=Ana&item=Burger&item=Fries
        |  ${url}operator/orders/{orderNumber}/status?status=READY
        |  ${url}operator/boards/kitchen/off | on,  ${url}operator/boards/pickup/off | on
        |  ${url}operator/releases?version=1.5.0&mandatory=true
        |  ${url}operator/tokens/revoke
        |  GET ${url}operator/state
        """.trimMargin()
    )
    Thread.sleep(Long.MAX_VALUE)
}
