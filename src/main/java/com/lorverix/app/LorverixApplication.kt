/*
 * Builds the shared AppContainer once when the process starts, and starts it before any activity
 * is created.
 */
package com.lorverix.app

import android.app.Application

class LorverixApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.start()
    }
}
