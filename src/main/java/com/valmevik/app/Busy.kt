/*
 * Plays a busy tone on the music stream at volume 60; start() restarts it, and it stops itself
 * after MOST milliseconds.
 */
package com.valmevik.app

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

object Busy {

    private const val MOST = 60_000L

    private var tone: ToneGenerator? = null
    private val main = Handler(Looper.getMainLooper())
    private val most = Runnable { stop() }

    fun start() {
        stop()
        // If the generator can't be created, tone stays null, but the timeout is still posted.
        tone = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 60) }.getOrNull()?.apply {
            startTone(ToneGenerator.TONE_SUP_BUSY)
        }
        main.postDelayed(most, MOST)
    }

    /** Stops the tone; also runs by itself after MOST. */
    fun stop() {
        main.removeCallbacks(most)
        tone?.apply { stopTone(); release() }
        tone = null
    }
}
