/*
 * Tests the container's announcement service, its preferences and the kitchen alert sound under
 * Robolectric. setUp completes text-to-speech initialisation, gives every shadow MediaPlayer a 300
 * ms clip, and records each player created, so tests can count players and inspect their data
 * source, volume and state. Service calls are awaited through idleUntil, which runs them on
 * Dispatchers.Default while pumping the main looper, so work posted there can progress. Backend
 * behaviour is changed per test through TestBackend's intercept. An intercept that returns null
 * leaves the request to the default backend.
 */
package com.welromex.dbs.tv

import android.media.MediaPlayer
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.welromex.dbs.tv.data.audio.AnnouncementPreferences
import com.welromex.dbs.tv.data.audio.AnnouncementProvider.CACHED_CLIP
import com.welromex.dbs.tv.data.audio.AnnouncementProvider.DEVICE_VOICE
import com.welromex.dbs.tv.data.audio.AnnouncementProvider.SERVER_AUDIO
import com.welromex.dbs.tv.data.audio.AnnouncementResult
import com.welromex.dbs.tv.data.audio.AnnouncementSettings
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** Announcements, their settings and the kitchen's AlertSound, as AppContainer wires them. */
@RunWith(AppTestRunner::class)
class AnnouncementTest {
    private val container = appContainer()
    private val service = container.announcementService
    private val prefs = container.announcementPreferences
    private val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
    /**
     * A getter, not a stored value, so each read looks up whichever engine was created last.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Before
    fun setUp() {
        // Without this SUCCESS callback the engine never counts as ready, and the device-voice
        // paths could not be tested.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // MediaInfo(300, 0) means a 300 ms duration and no preparation delay, so every clip
        // prepares at once and finishes shortly after it starts.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { mp, shadow -> players += mp to shadow }
    }

    /** Runs [block] off the main thread while idling the main looper until it is done. */
    private fun <T> idleUntil(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Default).async { block() }
        val end = System.currentTimeMillis() + 10_000
        while (!result.isCompleted) {
            // On timeout the job is cancelled before error throws, so a stuck block does not keep
            // running into the next test.
            if (System.currentTimeMillis() > end) result.cancel().also { error("timed out") }
            // Advancing the looper in 50 ms steps also moves the main-thread clock, which lets
            // posted timers fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        return runBlocking { result.await() }
    }

    private fun waitUntil(condition: () -> Boolean) = idleUntil { while (!condition()) delay(10) }

    @Test
    fun readyOrdersAreSpokenWithTheServersTextOncePerLanguageAndNotWhenMuted() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("es"))
        // Only "es" has a voice. The duplicate "es" is spoken once and "xx" is not spoken at all;
        // the repeated call for order 7 on the next line adds nothing to the spoken list.
        service.announceReady(7, "Ana", listOf("es", "xx", "es"))
        service.announceReady(7, "Ana", listOf("es"))
        assertEquals(AnnouncementResult.Spoke("es", DEVICE_VOICE), idleUntil { service.testAnnouncement("es") })
        // Awaiting the test announcement is enough to see order 7 as well, because it sits in the
        // list ahead of it.
        assertEquals(listOf("Pedido 7 para Ana está listo", "Pedido 42 está listo"), tts.spokenTextList)

        prefs.setMuted(true)
        service.announceReady(8, null, listOf("es"))
        // The test announcement plays even when muted; the muted order is not spoken.
        assertEquals(AnnouncementResult.Spoke("es", DEVICE_VOICE), idleUntil { service.testAnnouncement("es") })
        // Three entries: the two from before muting and the second test announcement. Order 8
        // added nothing.
        assertEquals(3, tts.spokenTextList.size)
        assertEquals("Pedido 42 está listo", tts.lastSpokenText)
        // A device voice was available for every request, so no MediaPlayer was ever created.
        assertTrue(players.isEmpty())
    }

    @Test
    fun withoutAVoiceTheServersClipIsFetchedSavedAndThenReplayedFromTheCache() {
        val fetched = mutableListOf<String>()
        TestBackend.backend.intercept = { r ->
            r.url.takeIf { it.encodedPath.endsWith("announce-audio") }?.let { fetched += it.toString() }
            null
        }
        assertEquals(AnnouncementResult.Spoke("fr", SERVER_AUDIO), idleUntil { service.testAnnouncement("fr") })
        val stats = idleUntil { service.cacheStats() }
        assertEquals(1, stats.fileCount)
        assertTrue(stats.totalBytes > 0)
        // The second request plays from the saved file: the server is hit only once, yet two
        // players were created, both reading the same data source.
        assertEquals(AnnouncementResult.Spoke("fr", CACHED_CLIP), idleUntil { service.testAnnouncement("fr") })
        assertEquals(1, fetched.size)
        assertEquals(2, players.size)
        assertEquals(players[0].second.dataSource, players[1].second.dataSource)
        assertTrue(tts.spokenTextList.isEmpty())

        idleUntil { service.clearCache() }
        assertEquals(0, idleUntil { service.cacheStats() }.fileCount)
    }

    @Test
    fun englishWithoutAVoiceAndAnUnconfiguredServerAreReported() {
        // English has no voice in this test and the default backend supplies no clip, so it is
        // reported as NoVoice with false.
        assertEquals(AnnouncementResult.NoVoice("en", false), idleUntil { service.testAnnouncement("en") })
        TestBackend.backend.intercept = { r ->
            if (r.url.encodedPath.endsWith("announce-audio")) MockResponse.Builder().code(503).build() else null
        }
        val result = idleUntil { service.testAnnouncement("de") }
        // The 503 from the intercept is reported with its code, and describe turns it into the
        // sentence checked next. Nothing is cached from the failure.
        assertEquals(AnnouncementResult.ServerUnavailable("de", 503), result)
        assertEquals("Announcement audio is not configured on the server", result.describe())
        assertEquals(0, idleUntil { service.cacheStats() }.fileCount)
    }

    @Test
    fun theWaitingTrackStartsWhenNothingIsAudibleAfter400Ms() {
        val track = "${TestBackend.url}media/waiting-track.wav"
        // The 800 ms delay on the clip request keeps the order silent past the 400 ms mark, so the
        // waiting track is started.
        TestBackend.backend.intercept = { r ->
            if (r.url.encodedPath.endsWith("announce-audio")) Thread.sleep(800)
            null
        }
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("es"))
        prefs.setVolume(0.8f)
        service.announceReady(9, null, listOf("pt"), track)
        assertEquals(AnnouncementResult.Spoke("es", DEVICE_VOICE), idleUntil { service.testAnnouncement("es") })
        val loop = players.first()
        assertEquals(DataSource.toDataSource(track), loop.second.dataSource)
        assertTrue(loop.first.isLooping)
        // At a volume setting of 0.8 the track plays at 0.28, which is 35 % of the setting. By the
        // time the test announcement returns, its player has ended.
        assertEquals(0.28f, loop.second.leftVolume, 0.001f)
        assertEquals(ShadowMediaPlayer.State.END, loop.second.state)
    }

    @Test
    fun settingsPersistAcrossANewPreferencesInstance() {
        prefs.setLanguageOverride("fr")
        prefs.setVolume(0.5f)
        prefs.setMuted(true)
        prefs.setAutoAnnounce(false)
        val reread = AnnouncementPreferences(ApplicationProvider.getApplicationContext())
        assertEquals(AnnouncementSettings("fr", 0.5f, true, false), reread.current)
        // With an override set, languagesFor returns only the override, whatever list it is given.
        assertEquals(listOf("fr"), reread.current.languagesFor(listOf("en", "es")))
    }

    @Test
    fun alertRingsTheFeedsAudioUntilStoppedOrItsSecondsPassAndStaysSilentWhenMuted() {
        val alert = "${TestBackend.url}media/kitchen-alert.wav"
        prefs.setVolume(0.5f)
        container.alertSound.ring(alert, 60)
        // The ring plays the feed's URL, looping, at exactly the volume setting.
        waitUntil { players.singleOrNull()?.second?.state == ShadowMediaPlayer.State.STARTED }
        val (mp, ring) = players[0]
        assertEquals(DataSource.toDataSource(alert), ring.dataSource)
        assertTrue(mp.isLooping)
        assertEquals(0.5f, ring.leftVolume, 0.001f)
        container.alertSound.stop()
        waitUntil { ring.state == ShadowMediaPlayer.State.END }

        container.alertSound.ring(alert, 1)
        // Rung for 1 second, the second player ends by itself without a stop call.
        waitUntil { players.size == 2 && players[1].second.state == ShadowMediaPlayer.State.END }

        prefs.setMuted(true)
        container.alertSound.ring(alert, 60)
        shadowOf(Looper.getMainLooper()).idle()
        // Still two players: while muted, ring creates none.
        assertEquals(2, players.size)
    }
}
