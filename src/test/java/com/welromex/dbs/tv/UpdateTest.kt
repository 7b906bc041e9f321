package com.welromex.dbs.tv

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welromex.dbs.tv.data.update.UpdateCheckResult
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The real UpdateManager against the stand-in's releases (installed version 1.4.2). */
@RunWith(AppTestRunner::class)
class UpdateTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val updates get() = appContainer().updateManager
    private fun check() = runBlocking { updates.checkAndPrepare() }
    private fun apk(version: String) = URL("${TestBackend.url}downloads/welromex-tv-$version.apk").readBytes()

    @Test
    fun newerReleaseIsDownloadedVerifiedAndOfferedOnThePairingScreen() {
        TestBackend.backend.publishRelease("1.5.0")
        assertEquals("1.5.0", (check() as UpdateCheckResult.Optional).release.version)
        val ready = updates.readyUpdate.value!!
        assertEquals(false, ready.mandatory)
        assertArrayEquals(apk("1.5.0"), ready.apkFile.readBytes())

        compose.onNodeWithText("Kitchen Display").performClick()
        compose.waitForText("Install now — version 1.5.0 ready")
        compose.onNodeWithText("Install now — version 1.5.0 ready").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun wrongChecksumSameOrOlderVersionPublishNothingAndAMinimumVersionForcesTheUpdate() {
        val backend = TestBackend.backend
        var asked: String? = null
        fun serve(version: String, checksum: String, minimum: String? = null) {
            val body = """{"success":true,"version":"$version","mandatory":false,"checksum":"$checksum",""" +
                (minimum?.let { """"minimum_version":"$it",""" } ?: "") +
                """"download_url":"${TestBackend.url}downloads/welromex-tv-$version.apk"}"""
            backend.intercept = { r ->
                if (r.url.encodedPath != "/api/app-updates/latest") null
                else MockResponse.Builder().setHeader("Content-Type", "application/json").body(body).build()
                    .also { asked = r.url.queryParameter("currentVersion") }
            }
        }
        backend.publishRelease("1.6.0")
        // Sixty-four hex digits, the length of a SHA-256 digest, that don't match the served APK,
        // so the check must fail and leave no file in updates.
        serve("1.6.0", "0".repeat(64))
        assertEquals(UpdateCheckResult.CheckFailed, check())
        assertEquals("1.4.2", asked)
        assertNull(updates.readyUpdate.value)
        assertEquals(0, File(compose.activity.filesDir, "updates").listFiles().orEmpty().size)

        backend.intercept = { null }
        // 1.4.2 equals the installed version and 1.3.9 is older, so neither counts as an update.
        for (version in listOf("1.4.2", "1.3.9")) {
            backend.publishRelease(version)
            assertEquals(UpdateCheckResult.NoUpdate, check())
        }
        assertNull(updates.readyUpdate.value)

        backend.publishRelease("1.5.0")
        val sha = MessageDigest.getInstance("SHA-256").digest(apk("1.5.0")).joinToString("") { "%02x".format(it) }
        // The JSON says mandatory false, but the minimum of 1.5.0 is above the installed 1.4.2, so
        // the result must be Mandatory.
        serve("1.5.0", sha, minimum = "1.5.0")
        assertTrue(check() is UpdateCheckResult.Mandatory)
        assertTrue(updates.readyUpdate.value!!.mandatory)
    }

    @Test
    fun mandatoryReleaseShowsTheOverlayWhoseButtonOpensTheInstallerOnTheApk() {
        TestBackend.backend.publishRelease("2.0.0", mandatory = true)
        assertTrue(check() is UpdateCheckResult.Mandatory)
        compose.waitForText("Update ready")
        compose.onNodeWithText("Install update").performClick()

        // Robolectric records the started intent instead of opening an installer.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.welromex.dbs.tv.fileprovider", intent.data!!.authority)
        assertEquals("/updates/" + updates.readyUpdate.value!!.apkFile.name, intent.data!!.path)
    }
}
