/*
 * Puts the agent on break while the phone is busy with another call, judged by the audio mode, and
 * back to ready when that call ends. From API 31 a mode listener drives changed; below that, poll
 * reads the mode every 3 seconds. The ours flag ties the return to ready to a break this object
 * asked for itself.
 */
package com.valmevik.app

import android.media.AudioManager
import android.os.Build
import org.json.JSONObject

object Regular {

    /** Watch for a regular phone call, so we go on break while it lasts and
     *  back to ready after. The audio mode tells us when one is on. */

    private var watching = false
    /**
     * ours is set before the request goes out, so a second mode change meanwhile does not send
     * another break.
     */
    private var ours = false

    private val audio: AudioManager get() = App.context.getSystemService(AudioManager::class.java)

    fun watch() {
        if (watching) return
        watching = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.addOnModeChangedListener(App.context.mainExecutor) { changed(it) }
        } else {
            @Suppress("DEPRECATION")
            poll()
        }
    }

    @Suppress("DEPRECATION")
    private fun poll() {
        changed(audio.mode)
        // Polling repeats every 3000 ms and has no stop.
        main.postDelayed({ poll() }, 3000)
    }

    private fun changed(mode: Int) {
        // Both a regular call and a communication mode, as set for voice over the network, count
        // as busy.
        val busy = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION

        // Another call has the phone: go on break, unless we already did.
        if (busy && !ours && Keep.wanted && Keep.state == "ready" && Phone.talk == null) {
            ours = true
            note("a regular call: break")
            Net.api("POST", "/agent/state", JSONObject().put("state", "break")) { a ->
                if (a.ok) Ready.state("break") else ours = false
            }
            return
        }
        // When it's over, take us back.
        if (!busy && ours) {
            ours = false
            // If the agent left break in the meantime, we do not force them back to ready.
            if (Keep.state == "break") {
                note("the regular call is over: ready")
                Net.api("POST", "/agent/state", JSONObject().put("state", "ready")) { a ->
                    if (a.ok) Ready.state("ready")
                }
            }
        }
    }
}
