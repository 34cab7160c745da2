/*
 * Stores the running Application in a static slot for global context access, then starts the
 * shared helpers once per process.
 */
package com.valmevik.app

import android.app.Application
import android.content.Context

/** Once when the app starts. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        it = this
        Steps.begin(this)
        Ringer.channels(this)
        Regular.watch()
    }

    companion object {
        lateinit var it: App
            private set

        val context: Context get() = it
    }
}
