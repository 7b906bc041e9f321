/*
 * Builds the app's long-lived objects once from the application context, and everything else
 * reaches the data layer through its public fields. One ApiClientFactory feeds every API and HTTP
 * client, and one supervisor scope is passed to each service that launches work. The audio chain
 * and the repositories are wired in declaration order, because each property needs the ones above
 * it.
 */
package com.welromex.dbs.tv.di

import android.content.Context
import com.welromex.dbs.tv.data.TokenStore
import com.welromex.dbs.tv.data.audio.AlertSound
import com.welromex.dbs.tv.data.audio.AnnounceClipCache
import com.welromex.dbs.tv.data.audio.AnnouncementPreferences
import com.welromex.dbs.tv.data.audio.AnnouncementService
import com.welromex.dbs.tv.data.audio.ClipPlayer
import com.welromex.dbs.tv.data.audio.TtsEngine
import com.welromex.dbs.tv.data.network.ApiClientFactory
import com.welromex.dbs.tv.data.repo.AuthRepository
import com.welromex.dbs.tv.data.repo.KitchenRepository
import com.welromex.dbs.tv.data.repo.PickupRepository
import com.welromex.dbs.tv.data.update.UpdateManager
import com.welromex.dbs.tv.data.ws.WsClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** Service locator. Composition root: wires the data layer to everything else. */
class AppContainer(context: Context) {

    // Long-lived, app-scoped.
    private val appScope = CoroutineScope(SupervisorJob())
    /**
     * Holding the application context rather than the caller's keeps an Activity from being
     * retained for the app's lifetime.
     */
    private val appContext = context.applicationContext

    val tokenStore = TokenStore(appContext)
    private val apiClients = ApiClientFactory(tokenStore)

    // audio
    val announcementPreferences = AnnouncementPreferences(appContext)
    private val ttsEngine = TtsEngine(appContext)
    private val clipPlayer = ClipPlayer(appContext)
    /**
     * Clips live under the cache directory, which the system may clear, so entries there cannot be
     * assumed to persist.
     */
    private val clipCache = AnnounceClipCache(File(appContext.cacheDir, "announce-clips"))
    val announcementService = AnnouncementService(
        ttsEngine,
        clipPlayer,
        clipCache,
        announcementPreferences,
        apiClients.announceApi,
        apiClients.plainHttpClient,
        apiClients.apiBaseUrl,
        appScope,
    )
    /**
     * Uses the same ClipPlayer instance as the announcement service.
     */
    val alertSound = AlertSound(clipPlayer, announcementPreferences, appScope)

    // repositories
    val authRepository = AuthRepository(tokenStore, apiClients.plainDeviceApi, apiClients.authenticatedDeviceApi, appScope)
    /**
     * One socket client is shared by both order repositories below.
     */
    private val wsClient = WsClient(apiClients.authenticatedDeviceApi, apiClients.wsHttpClient, apiClients.wsBaseUrl, appScope)
    val kitchenRepository = KitchenRepository(apiClients.tvOrdersApi, wsClient, appScope)
    val pickupRepository = PickupRepository(apiClients.tvOrdersApi, wsClient, appScope)

    // app update
    val updateManager = UpdateManager(apiClients.appUpdateApi, apiClients.plainHttpClient, appContext, appScope)

    /**
     * Tears down only the audio objects; the scope, socket and repositories are left running.
     */
    fun releaseAudio() {
        alertSound.stop()
        announcementService.release()
    }
}
