/*
 * The start (README "Start"): NOT a test, and not the real TV. Run by JUnitCore in a plain JVM, it
 * plays the device: a fresh StandInBackend (AppTestRunner) and the real app in Robolectric, remote
 * keys read from standard input, the screen's text (and target/screen.png) printed after each,
 * with every activity that the app asked the system to start.
 */
package com.welromex.dbs.tv.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import com.welromex.dbs.tv.AppTestRunner
import com.welromex.dbs.tv.MainActivity
import com.welromex.dbs.tv.TestBackend
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadows.util.DataSource

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvLauncher {
    private val players = mutableListOf<ShadowMediaPlayer>()
    private var playersShown = 0
    private var spokenShown = 0
    private var tts: TextToSpeech? = null

    @Test
    fun run() {
        // The device: its installed voices and its media player (every clip lasts 0.5 s).
        listOf("en", "es").forEach { ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(it)) }
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // a TV has no touch screen
        ShadowChoreographer.setPaused(true) // frames follow the clock, so a spinner can't spin it on
        var app = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("Stand-in backend: ${TestBackend.url}  (operator calls: ${TestBackend.url}operator/...)")
        println(HELP)
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }
        settle()
        show()
        while (true) {
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()?.lowercase()
            if (line == null) { tick(0); continue }
            if (line == "quit") return
            val key = KEYS[line]
            if (key == null && line.isNotEmpty()) { println(HELP); continue }
            if (app.get().isDestroyed) {
                app = Robolectric.buildActivity(MainActivity::class.java).setup() // the TV's home opens it again
            } else if (key != null) {
                // Through the top window's ViewRootImpl, as on a device: a key nothing takes moves focus.
                val root = WindowManagerGlobal.getInstance().windowViews.last().viewRootImpl
                if (!root.view.hasWindowFocus()) Shadow.extract<ShadowViewRootImpl>(root).callWindowFocusChanged(true)
                root.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
                root.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, key))
            }
            settle()
            if (app.get().isFinishing) {
                app.pause().stop().destroy()
                println("The app closed. Any key opens it again; quit ends.")
            } else {
                show()
            }
        }
    }

    /** After [sleepMs] of real time, lets 50 ms pass on the device's clock (the network runs on real threads). */
    private fun tick(sleepMs: Long) {
        Thread.sleep(sleepMs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // A device lays its windows out for every frame it draws; Robolectric draws none.
        WindowManagerGlobal.getInstance().windowViews.flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
        val last = ShadowTextToSpeech.getLastTextToSpeechInstance()
        if (last != null && last !== tts) {
            tts = last
            shadowOf(last).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
    }

    private fun settle() = repeat(20) { tick(50) }

    private fun show() {
        val windows = WindowManagerGlobal.getInstance().windowViews
        println("---------------------------------------- screen")
        windows.flatMap(::composeRoots).forEach { print(it.semanticsOwner.rootSemanticsNode) }
        tts?.let { shadowOf(it).spokenTextList }?.let { spoken ->
            spoken.drop(spokenShown).forEach { println("spoke: $it") }
            spokenShown = spoken.size
        }
        players.drop(playersShown).forEach { player ->
            println("played: " + DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(player.dataSource))
        }
        playersShown = players.size
        val device = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { device.nextStartedActivity }.forEach { println("opened: ${it.action} ${it.data} ${it.type}") }
        try {
            val root = windows.first()
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            windows.forEach { v ->
                canvas.save()
                canvas.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f)
                v.draw(canvas)
                canvas.restore()
            }
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Throwable) {
            println("(no screen.png: $e)")
        }
    }

    private fun composeRoots(v: View): List<ViewRootForTest> =
        if (v is ViewRootForTest) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } }.orEmpty()

    /** One line per node with text; "> " marks the focused one. */
    private fun print(node: SemanticsNode) {
        val c = node.config
        val texts = c.getOrNull(SemanticsProperties.Text).orEmpty()
        val focused = c.getOrNull(SemanticsProperties.Focused) == true
        if (texts.isNotEmpty() || focused) println((if (focused) "> " else "  ") + texts.joinToString(" · "))
        node.children.forEach(::print)
    }

    private companion object {
        const val HELP = "Keys: up down left right ok back; Enter shows the screen again; quit"
        val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
        )
    }
}
