/*
 * Wraps Android's TextToSpeech so a coroutine can check a language or speak one utterance and
 * suspend until it ends. Engine start-up completes initStatus, which ready() awaits with a timeout
 * before any call. speak records its utterance in current, and the progress listener completes
 * that utterance's deferred only when the reported id matches, so events for any other id are
 * ignored.
 */
package com.welromex.dbs.tv.data.audio

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The device's own voice, through Android's TextToSpeech. One utterance is spoken at a time.
 */
class TtsEngine(context: Context) {

    /**
     * Links an engine utterance id to its start callback and to the result speak() awaits.
     */
    private class Utterance(val id: String, val onAudible: () -> Unit) {
        val done = CompletableDeferred<Boolean>()
    }

    /** The engine's init status, once it has started. */
    private val initStatus = CompletableDeferred<Int>()
    private val tts = TextToSpeech(context.applicationContext) { status -> initStatus.complete(status) }
    private val nextId = AtomicInteger()

    /**
     * Written by speak() and read from the engine's progress callbacks, hence volatile.
     */
    @Volatile
    private var current: Utterance? = null

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                current?.takeIf { it.id == utteranceId }?.onAudible?.invoke()
            }

            override fun onDone(utteranceId: String?) = finish(utteranceId, true)

            @Suppress("OVERRIDE_DEPRECATION")
            override fun onError(utteranceId: String?) = finish(utteranceId, false)

            override fun onStop(utteranceId: String?, interrupted: Boolean) = finish(utteranceId, false)
        })
    }

    /** Waits for the engine to start, at most [INIT_TIMEOUT_MS]. */
    private suspend fun ready(): Boolean =
        withTimeoutOrNull(INIT_TIMEOUT_MS) { initStatus.await() } == TextToSpeech.SUCCESS

    suspend fun availabilityOf(lang: String): VoiceAvailability {
        if (!ready()) return VoiceAvailability.NOT_READY
        val result = tts.isLanguageAvailable(Locale.forLanguageTag(lang))
        return when {
            // Covers LANG_AVAILABLE and the higher country and variant levels, which are all zero
            // or more.
            result >= TextToSpeech.LANG_AVAILABLE -> VoiceAvailability.AVAILABLE
            result == TextToSpeech.LANG_MISSING_DATA -> VoiceAvailability.MISSING_DATA
            else -> VoiceAvailability.NOT_SUPPORTED
        }
    }

    /**
     * Speaks [text] in [lang] at [volume] (0..1), calling [onAudible] when the sound starts.
     * Returns once the utterance ends: true when it was spoken through.
     */
    suspend fun speak(text: String, lang: String, volume: Float, onAudible: () -> Unit): Boolean {
        if (!ready()) return false
        // A negative result means missing data or an unsupported language, so nothing is queued.
        if (tts.setLanguage(Locale.forLanguageTag(lang)) < TextToSpeech.LANG_AVAILABLE) return false
        val utterance = Utterance("announce-${nextId.incrementAndGet()}", onAudible)
        current = utterance
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
        // QUEUE_FLUSH drops whatever the engine is saying or has queued before this text.
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, utterance.id) != TextToSpeech.SUCCESS) {
            current = null
            return false
        }
        return try {
            utterance.done.await()
        } finally {
            // Clears only its own utterance, leaving a newer one in place.
            if (current === utterance) current = null
        }
    }

    private fun finish(utteranceId: String?, spoke: Boolean) {
        current?.takeIf { it.id == utteranceId }?.done?.complete(spoke)
    }

    /** Silences the voice; a speak() in progress returns false. */
    fun stop() {
        tts.stop()
        // Completes the awaited result directly, so speak() returns even when the engine reports
        // no stop.
        current?.done?.complete(false)
    }

    fun release() {
        // Runs first so a waiting speak() returns false before the engine shuts down.
        stop()
        tts.shutdown()
    }

    private companion object {
        const val INIT_TIMEOUT_MS = 5_000L
    }
}
