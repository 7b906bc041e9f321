package com.welromex.dbs.tv.data.ws

import com.welromex.dbs.tv.data.network.DeviceApi
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Persistent WebSocket signal channel.
 *
 * 1. obtain a single-use ticket via [DeviceApi.wsTicket].
 * 2. open a WebSocket connection to `<base>/api/ws/connect?ticket=<…>`
 *    using [httpClient].
 * 3. on open and on any frame (except `{type:"PING"}`), emit into [signal].
 *    A PING is replied to with `{type:"PONG"}` — NOT a signal.
 * 4. on close or failure, reconnect with a fresh ticket after a capped
 *    exponential backoff with jitter.
 *
 * Refcounted via [acquire]/[release] so only one connection exists at a time;
 * the loop is owned by [appScope] and runs while at least one holder remains.
 */
class WsClient(
    private val api: DeviceApi,
    private val httpClient: OkHttpClient,
    private val wsBaseUrl: String,
    private val appScope: CoroutineScope
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * replay = 1 hands a new collector the latest signal at once. DROP_OLDEST means tryEmit from
     * listener threads never fails or blocks.
     */
    private val _signal = MutableSharedFlow<Unit>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /** Emits on socket open and on every non-PING frame. */
    val signal: SharedFlow<Unit> = _signal

    /**
     * Emits each time a connection attempt ends (closed, failed, or no ticket)
     * and the reconnect loop is about to back off. NOT emitted while a
     * connection is actively live.
     */
    private val _disconnects = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val disconnects: SharedFlow<Unit> = _disconnects
    private var holders = 0
    private var loopJob: Job? = null

    @Synchronized
    fun acquire() {
        holders++
        if (loopJob == null) loopJob = appScope.launch { runLoop() }
    }

    @Synchronized
    fun release() {
        // Clamped so an extra release cannot leave the count negative.
        holders = (holders - 1).coerceAtLeast(0)
        if (holders == 0) {
            loopJob?.cancel()
            loopJob = null
        }
    }

    private suspend fun runLoop() {
        var attempt = 0
        while (true) {
            val opened = connectOnce()
            // Fires after every attempt, including when no ticket was obtained.
            _disconnects.tryEmit(Unit)
            // Reset after any successful open, so a dropped live connection retries after about 1
            // s, while repeated failures keep growing the delay.
            attempt = if (opened) 0 else attempt + 1
            delay(backoffFor(attempt))
        }
    }

    /** Returns true if the socket successfully opened (handshake + upgrade). */
    private suspend fun connectOnce(): Boolean {
        // A missing ticket counts as a failed attempt, so the backoff still grows.
        val ticket = mintTicket() ?: return false
        val result = CompletableDeferred<Boolean>()

        /** The request URL is built from the base URL with ws/wss mapped to http/https. */
        val httpUrl = wsBaseUrl.trimEnd('/')
            .replaceFirst("wss://", "https://")
            .replaceFirst("ws://", "http://")
        // Encoded so characters like '&' or '=' in the ticket cannot break the query string.
        val encodedTicket = URLEncoder.encode(ticket, "UTF-8")
        val url = "$httpUrl/api/ws/connect?ticket=$encodedTicket"
        val request = Request.Builder().url(url).build()
        val webSocket = httpClient.newWebSocket(request, ConnectListener(result))
        /**
         * [result] is completed by the listener once the socket closes or fails;
         * the socket is cancelled afterwards, and also if this coroutine is
         * cancelled while waiting.
         */
        return try {
            result.await()
        } finally {
            // Runs on cancellation too, so release() tears down the live socket.
            webSocket.cancel()
        }
    }

    /**
     * Returns a single-use connection ticket, or null if it could not be
     * obtained. Cancellation is rethrown.
     */
    private suspend fun mintTicket(): String? = try {
        api.wsTicket().ticket
    } catch (c: CancellationException) { throw c } catch (_: Exception) { null }

    /**
     * Non-JSON or malformed frames are not PINGs, so they count as signals.
     */
    private fun isPing(text: String): Boolean = try {
        val el = json.parseToJsonElement(text)
        (el as? JsonObject)?.get("type") is JsonPrimitive &&
            (el["type"] as JsonPrimitive).contentOrNull == "PING"
    } catch (_: Throwable) { false }

    /**
     * Shift is capped at 10 so the multiplier cannot overflow. Example: attempt 0 gives 1000 ms, 3
     * gives 8000 ms, 5 gives 32000 capped to 30000 ms, each plus 0–499 ms of jitter.
     */
    private fun backoffFor(attempt: Int): Long =
        minOf(MAX_BACKOFF_MS, BASE_BACKOFF_MS * (1L shl minOf(attempt, 10))) +
            Random.nextLong(JITTER_MS)

    private inner class ConnectListener(
        private val closed: CompletableDeferred<Boolean>
    ) : WebSocketListener() {
        // Written in onOpen and read in the close callbacks, which may run on different threads.
        @Volatile private var openedOk = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            openedOk = true
            // Treat open as a signal, like every other non-PING frame.
            _signal.tryEmit(Unit)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (isPing(text)) {
                // Answer server PINGs. Anything else is a signal.
                webSocket.send(PONG_FRAME)
                return
            }
            _signal.tryEmit(Unit)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoing the close completes the close handshake so that onClosed follows.
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // Only the first of onClosed or onFailure completes the deferred; a later complete is
            // ignored.
            closed.complete(openedOk)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            closed.complete(openedOk)
        }
    }

    companion object {
        /** Exact `{"type":"PONG"}` — replied to a server `{"type":"PING"}`. */
        private const val PONG_FRAME: String = """{"type":"PONG"}"""
        private const val BASE_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 30_000L
        private const val JITTER_MS = 500L
    }
}
