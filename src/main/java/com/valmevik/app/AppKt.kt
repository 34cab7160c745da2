/*
 * A shared main-thread Handler, plus info logging under one fixed tag.
 */
@file:JvmName("AppKt")

package com.valmevik.app

import android.os.Handler
import android.os.Looper
import android.util.Log

/** The one main thread. */
val main = Handler(Looper.getMainLooper())

/** The one note. */
fun note(what: String) {
    Log.i("CallHub", what)
}
