package com.welromex.dbs.tv.data.audio

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

private const val TAG = "ClipPlayer"

/**
 * Plays audio through Android's MediaPlayer: one-shot clips, and one looping track (the waiting
 * track or the kitchen alert). Players live on the main thread, which gets their callbacks.
 */
class ClipPlayer(private val context: Context) {

    private val main = Handler(Looper.getMainLooper())

    // Main thread only.
    private var oneShot: MediaPlayer? = null
    private var endOneShot: (() -> Unit)? = null
    private var loop: MediaPlayer? = null

    /**
     * Plays the file at [path] at [volume] (0..1), calling [onAudible] when it starts. Returns once
     * it ends: true when it played through.
     */
    suspend fun play(path: String, volume: Float, onAudible: () -> Unit): Boolean =
        withContext(Dispatchers.Main) {
            endOneShot?.invoke()
            suspendCancellableCoroutine { cont ->
                val player = MediaPlayer()
                val finish = { played: Boolean ->
                    if (oneShot === player) {
                        oneShot = null
                        endOneShot = null
                        player.release()
                        cont.resume(played)
                    }
                }
                oneShot = player
                endOneShot = { finish(false) }
                cont.invokeOnCancellation { main.post { finish(false) } }
                player.setOnPreparedListener {
                    it.setVolume(volume, volume)
                    it.start()
                    onAudible()
                }
                player.setOnCompletionListener { finish(true) }
                player.setOnErrorListener { _, what, extra ->
                    Log.w(TAG, "Clip playback error $what/$extra")
                    finish(false)
                    true
                }
                try {
                    player.setDataSource(path)
                    player.prepareAsync()
                } catch (e: Exception) {
                    Log.w(TAG, "Could not play clip $path", e)
                    finish(false)
                }
            }
        }

    /** Loops [url] at [volume], replacing a loop already playing. */
    fun startLoop(url: String, volume: Float) {
        main.post {
            releaseLoop()
            val player = MediaPlayer()
            loop = player
            try {
                player.setDataSource(context, Uri.parse(url))
                player.isLooping = true
                player.setVolume(volume, volume)
                player.setOnPreparedListener { it.start() }
                player.setOnErrorListener { _, what, extra ->
                    Log.w(TAG, "Loop playback error $what/$extra")
                    if (loop === player) releaseLoop()
                    true
                }
                player.prepareAsync()
            } catch (e: Exception) {
                Log.w(TAG, "Could not loop $url", e)
                releaseLoop()
            }
        }
    }

    fun stopLoop() {
        main.post { releaseLoop() }
    }

    /** Stops the one-shot clip; its play() returns false. */
    fun stop() {
        main.post { endOneShot?.invoke() }
    }

    fun release() {
        main.post {
            endOneShot?.invoke()
            releaseLoop()
        }
    }

    private fun releaseLoop() {
        loop?.release()
        loop = null
    }
}
