/*
 * Builds the app-wide AppContainer when the process starts, then runs a startup update check and
 * schedules periodic ones.
 */
package com.welromex.dbs.tv

import android.app.Application
import com.welromex.dbs.tv.data.update.schedulePeriodicUpdateChecks
import com.welromex.dbs.tv.di.AppContainer

class WelromexTvApplication : Application() {
   lateinit var container: AppContainer
      private set

   override fun onCreate() {
      super.onCreate()
      // Assigned first because the update check on the next line reads it.
      container = AppContainer(this)
      container.updateManager.startupCheck()
      schedulePeriodicUpdateChecks(this)
   }
}
