/*
 * Queues order announcements in a 20-slot channel and plays them one at a time on a worker
 * coroutine started at construction. announceReady resolves languages from the current settings,
 * keeps those for which recentlyAnnounced.markIfFresh returns true, and enqueues without waiting.
 * testAnnouncement enqueues a job with a completion and suspends until it is completed. For each
 * language, speakOne tries server text spoken by the device voice, then, except for English, a
 * cached clip, then a freshly downloaded clip that is cached before playing. A delayed waiting
 * loop may play under a job until onFirstAudible first runs or the job ends.
 */
package com.welromex.dbs.tv.data.audio

import android.util.Log
import com.welromex.dbs.tv.data.network.AnnounceApi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException

/**
 * Multi-language order announcements.
 *
 * Requesting an announcement queues a job; a single worker coroutine plays jobs in order, and
 * languages already announced recently for the same order are skipped.
 *
 * For each language we ask the server for the greeting text and speak it with the device voice
 * when one is available. When it is not (and the language is not English) we play the
 * server-generated speech audio, caching the clip for later use.
 *
 * Once announcement audio becomes audible, the optional "waiting for order" music is stopped.
 */
class AnnouncementService(
    private val tts: TtsEngine,
    private val clipPlayer: ClipPlayer,
    private val clipCache: AnnounceClipCache,
    private val preferences: AnnouncementPreferences,
    private val announceApi: AnnounceApi,
    private val httpClient: OkHttpClient,
    private val apiBaseUrl: String,
    private val scope: CoroutineScope,
) {

    /**
     * One queued request. completion is set only by testAnnouncement; process completes it with
     * one result per language, or enqueue completes it when the queue rejects the job.
     */
    private class AnnouncementJob(
        val orderNumber: Int,
        val name: String?,
        val languages: List<String>,
        val waitingTrackUrl: String?,
        val ignoreMute: Boolean,
        val completion: CompletableDeferred<List<AnnouncementResult>>?,
    )

    private var worker: Job? = null
    /**
     * trySend fails once 20 jobs are waiting, and also after release closes the channel.
     */
    private val queue = Channel<AnnouncementJob>(capacity = MAX_QUEUE)
    private val recentlyAnnounced = RecentAnnouncements()

    init {
        start()
    }

    /**
     * The guard prevents a second worker. The loop ends when the channel is closed, and the catch
     * keeps one failing job from ending it.
     */
    private fun start() {
        if (worker?.isActive == true) return
        worker = scope.launch(Dispatchers.Default) {
            for (job in queue) {
                try {
                    process(job)
                } catch (t: Throwable) {
                    Log.w(TAG, "Announcement job failed", t)
                }
            }
        }
    }

    /**
     * Request an announcement of [orderNumber] becoming ready.
     *
     * The languages for [restaurantLanguages] are resolved from the settings, and any language
     * already announced recently for this order is dropped. Skipped silently when automatic
     * announcements are disabled or when no language would be spoken.
     */
    fun announceReady(
        orderNumber: Int,
        customerName: String?,
        restaurantLanguages: List<String>,
        waitingTrackUrl: String? = null,
    ) {
        // Settings read here decide autoAnnounce and the languages. Mute is checked later in
        // process, when the job is played.
        val settings = preferences.current
        if (!settings.autoAnnounce) return
        // markIfFresh runs for every resolved language at request time, before anything is played.
        val languages = settings.languagesFor(restaurantLanguages).filter { lang ->
            recentlyAnnounced.markIfFresh(orderNumber, lang)
        }
        if (languages.isEmpty()) return
        enqueue(
            AnnouncementJob(
                orderNumber = orderNumber,
                name = customerName?.takeIf { it.isNotBlank() },
                languages = languages,
                waitingTrackUrl = waitingTrackUrl,
                ignoreMute = false,
                completion = null,
            ),
        )
    }

    /**
     * Test announcement for a single [lang] with a sample order number, played even when muted.
     *
     * Returns the per-language [AnnouncementResult] describing how the language was (or was not)
     * spoken.
     */
    suspend fun testAnnouncement(lang: String): AnnouncementResult {
        val completion = CompletableDeferred<List<AnnouncementResult>>()
        val queued = enqueue(
            AnnouncementJob(
                orderNumber = TEST_ORDER_NUMBER,
                name = null,
                languages = listOf(lang),
                waitingTrackUrl = null,
                ignoreMute = true,
                completion = completion,
            ),
        )
        // When the queue rejects the job, enqueue has already completed completion, but this
        // returns its own Failed result.
        if (!queued) return AnnouncementResult.Failed(lang, "the announcement queue is full")
        // The job has one language, so the list holds at most one result; the fallback covers an
        // empty list.
        return completion.await().firstOrNull()
            ?: AnnouncementResult.Failed(lang, "no result produced")
    }

    /** Engine availability for [lang]. */
    suspend fun voiceAvailability(lang: String): VoiceAvailability = tts.availabilityOf(lang)

    suspend fun cacheStats(): AnnounceClipCache.CacheStats = clipCache.stats()

    suspend fun clearCache() {
        clipCache.clear()
    }

    /** Stop any audio and empty the queue. */
    fun cancelAll() {
        // tryReceive removes jobs without suspending and fails once the channel is empty or
        // closed, which ends the drain.
        tts.stop()
        clipPlayer.stop()
        while (queue.tryReceive().isSuccess) {
            // drain
        }
    }

    /**
     * Closing the queue makes later trySend calls fail, so announceReady drops requests and
     * testAnnouncement returns Failed. start is only called from init, so the worker is never
     * restarted.
     */
    fun release() {
        cancelAll()
        worker?.cancel()
        worker = null
        queue.close()
        tts.release()
        clipPlayer.release()
    }

    private fun enqueue(job: AnnouncementJob): Boolean {
        val result = queue.trySend(job)
        if (result.isFailure) {
            Log.w(TAG, "Announcement queue full — dropping order ${job.orderNumber}")
            // Reports one Failed result under the job's first language, matching the
            // single-language test job.
            job.completion?.complete(listOf(AnnouncementResult.Failed(job.languages.firstOrNull() ?: "", "queue full")))
            return false
        }
        return true
    }

    private suspend fun process(job: AnnouncementJob) {
        val settings = preferences.current
        // A job queued before mute was switched on is still reported as Muted for every language.
        if (settings.muted && !job.ignoreMute) {
            job.completion?.complete(job.languages.map { AnnouncementResult.Muted(it) })
            return
        }

        // audibleStarted is shared by onFirstAudible and the waiting-track coroutine, and it makes
        // stopLoop run only on the first audible call.
        var audibleStarted = false
        val onFirstAudible = {
            if (!audibleStarted) {
                audibleStarted = true
                clipPlayer.stopLoop()
            }
        }

        // Starts the loop after 400 ms only if nothing has become audible yet, at 35% of the
        // volume setting; for example, 0.8 gives 0.28.
        val waitingJob = job.waitingTrackUrl?.let { url ->
            scope.launch {
                delay(WAITING_TRACK_DELAY_MS)
                if (!audibleStarted) {
                    clipPlayer.startLoop(url, settings.volume * 0.35f)
                }
            }
        }

        // speakOne suspends, so languages play strictly one after another in list order.
        val results = job.languages.map { language ->
            speakOne(language, job, settings, onFirstAudible)
        }

        // Cancels a waiting start that is still pending. stopLoop covers a loop that began when no
        // language ever became audible.
        waitingJob?.cancel()
        clipPlayer.stopLoop()
        job.completion?.complete(results)
    }

    private suspend fun speakOne(
        language: String,
        job: AnnouncementJob,
        settings: AnnouncementSettings,
        onAudible: () -> Unit,
    ): AnnouncementResult {
        // The device path needs an AVAILABLE voice and non-blank server text. If the text fetch
        // fails or speak returns false, it falls through to the clip paths.
        val deviceTts = tts.availabilityOf(language)
        if (deviceTts == VoiceAvailability.AVAILABLE) {
            val text = fetchText(language, job.orderNumber, job.name)
            if (text != null && tts.speak(text, language, settings.volume, onAudible)) {
                return AnnouncementResult.Spoke(language, AnnouncementProvider.DEVICE_VOICE)
            }
        }

        // English never falls back to the server path; report the missing voice instead.
        if (language == "en") return AnnouncementResult.NoVoice(language, deviceTts == VoiceAvailability.MISSING_DATA)

        // No usable on-device voice — fall back to server-generated speech audio.
        val cached = clipCache.get(language, job.orderNumber, job.name)
        // A clip that fails to play is deleted, so the next attempt downloads it again. This
        // attempt does not download it and reports Failed.
        if (cached != null) {
            return if (clipPlayer.play(cached.absolutePath, settings.volume, onAudible)) {
                AnnouncementResult.Spoke(language, AnnouncementProvider.CACHED_CLIP)
            } else {
                cached.delete()
                AnnouncementResult.Failed(language, "saved clip could not be played")
            }
        }

        // Each fetch outcome maps to one result: HttpError keeps its status code, and NetworkError
        // becomes ServerUnavailable with a null code.
        return when (val fetch = fetchClip(language, job.orderNumber, job.name)) {
            is ClipFetch.Ok -> {
                // If put returns null, nothing is played and the result is Failed.
                val file = clipCache.put(language, job.orderNumber, job.name, fetch.bytes)
                if (file != null && clipPlayer.play(file.absolutePath, settings.volume, onAudible)) {
                    AnnouncementResult.Spoke(language, AnnouncementProvider.SERVER_AUDIO)
                } else {
                    AnnouncementResult.Failed(language, "server audio could not be played")
                }
            }
            is ClipFetch.HttpError -> AnnouncementResult.ServerUnavailable(language, fetch.code)
            is ClipFetch.NetworkError -> AnnouncementResult.ServerUnavailable(language, null)
        }
    }

    /**
     * Any exception becomes null, and it is logged with the status code when it is an
     * HttpException. Blank text is treated the same as missing text.
     */
    private suspend fun fetchText(language: String, orderNumber: Int, name: String?): String? {
        val text = try {
            announceApi.announceText(language, orderNumber, name).text
        } catch (t: Throwable) {
            Log.w(TAG, "announce-text failed for $language (http=${(t as? HttpException)?.code()})", t)
            null
        }
        return text?.takeIf { it.isNotBlank() }
    }

    private suspend fun fetchClip(language: String, orderNumber: Int, name: String?): ClipFetch =
        withContext(Dispatchers.IO) {
            // A base URL that does not parse is reported as NetworkError, which shows up as "Could
            // not reach the server".
            val url = audioUrl(language, orderNumber, name) ?: return@withContext ClipFetch.NetworkError
            try {
                // execute blocks, which is why this runs on Dispatchers.IO; use closes the
                // response on every path.
                httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@withContext ClipFetch.HttpError(response.code)
                    val bytes = response.body.bytes()
                    // An empty body is reported as an HttpError carrying the success code; for
                    // example, 200 gives "Server returned 200".
                    if (bytes.isEmpty()) ClipFetch.HttpError(response.code) else ClipFetch.Ok(bytes)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "announce-audio fetch failed for $language", t)
                ClipFetch.NetworkError
            }
        }

    /**
     * The name parameter is only added when non-null, and the builder encodes every query value.
     */
    private fun audioUrl(language: String, orderNumber: Int, name: String?): HttpUrl? =
        apiBaseUrl.trimEnd('/').toHttpUrlOrNull()?.newBuilder()
            ?.addPathSegments("api/order/announce-audio")
            ?.addQueryParameter("lang", language)
            ?.addQueryParameter("orderNumber", orderNumber.toString())
            ?.apply { if (name != null) addQueryParameter("name", name) }
            ?.build()

    private sealed interface ClipFetch {
        data class Ok(val bytes: ByteArray) : ClipFetch
        data class HttpError(val code: Int) : ClipFetch
        data object NetworkError : ClipFetch
    }

    private companion object {
        const val TAG = "AnnouncementService"
        const val MAX_QUEUE = 20
        const val WAITING_TRACK_DELAY_MS = 400L
        /**
         * The order number spoken by testAnnouncement.
         */
        const val TEST_ORDER_NUMBER = 42
    }
}
