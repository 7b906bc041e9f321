package com.welromex.dbs.tv

import com.welromex.dbs.tv.data.network.ApiClientFactory
import com.welromex.dbs.tv.stub.StandInBackend

/**
 * The backend a test's app talks to: a fresh stand-in on 127.0.0.1 (okhttp's MockWebServer),
 * started by [AppTestRunner] before the app and named by the base-URL setting. The start may ask
 * for a release on it (`welromex.release`, `welromex.mandatory`), so the app's start-up check finds it.
 */
object TestBackend {
    lateinit var backend: StandInBackend
        private set
    lateinit var url: String
        private set

    @JvmStatic
    fun start() {
        if (::backend.isInitialized) backend.close()
        backend = StandInBackend()
        url = backend.start()
        System.setProperty(ApiClientFactory.BASE_URL_PROPERTY, url)
        System.getProperty("welromex.release").orEmpty().takeIf { it.isNotBlank() }
            ?.let { backend.publishRelease(it, System.getProperty("welromex.mandatory") == "true") }
    }
}
