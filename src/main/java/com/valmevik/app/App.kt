/*
 * Stores the running Application in a static slot for global context access, then starts the
 * shared helpers once per process.
 */
package com.valmevik.app

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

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

/*
 * A shared main-thread Handler, plus info logging under one fixed tag.
 */

/** The one main thread. */
val main = Handler(Looper.getMainLooper())

/** The one note. */
fun note(what: String) {
    Log.i("CallHub", what)
}
