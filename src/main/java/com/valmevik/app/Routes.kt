/*
 * Keeps one flag, plain, that switches every method between AudioManager and the Telecom endpoints
 * of t.calling. plain has to be turned on before a call that does not use Telecom, or the other
 * methods read Telecom endpoints that are not there. speaker ends by calling Phone.tell, except
 * when there is no call to steer.
 */
package com.valmevik.app

import android.content.Context
import android.media.AudioManager
import androidx.core.telecom.CallEndpointCompat

/** Ear and speaker, one interface for the rest of the app: calls through
 *  Telecom move through its endpoint list, and a plain call is steered
 *  with AudioManager instead. */
object Routes {

    private var plain = false

    fun plain(context: Context, on: Boolean) {
        // Setting the same value again does nothing, so the audio mode is not reset mid-call.
        if (plain == on) return
        plain = on
        val a = context.getSystemService(AudioManager::class.java)
        a.mode = if (on) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
        // Turning plain off also turns the speaker off, so the next call does not start on it.
        if (!on) a.isSpeakerphoneOn = false
    }

    fun onSpeaker(t: Talk): Boolean =
        if (plain) App.context.getSystemService(AudioManager::class.java).isSpeakerphoneOn
        else t.calling?.route?.type == CallEndpointCompat.TYPE_SPEAKER

    fun atEar(t: Talk): Boolean =
        if (plain) !onSpeaker(t)
        else t.calling?.route?.type == CallEndpointCompat.TYPE_EARPIECE

    fun speaker(t: Talk, on: Boolean) {
        if (plain) {
            App.context.getSystemService(AudioManager::class.java).isSpeakerphoneOn = on
        } else {
            // With no Telecom call, this returns before Phone.tell.
            val routes = t.calling?.routes ?: return
            // For example, with the routes earpiece, Bluetooth and speaker, turning the speaker
            // off picks Bluetooth. Turning it on with no speaker endpoint leaves the route as it
            // is.
            val target = if (on) routes.firstOrNull { it.type == CallEndpointCompat.TYPE_SPEAKER }
                // Bluetooth first, then a wired headset, then the earpiece.
                else routes.filter { it.type in listOf(CallEndpointCompat.TYPE_BLUETOOTH, CallEndpointCompat.TYPE_WIRED_HEADSET, CallEndpointCompat.TYPE_EARPIECE) }
                    .minByOrNull { listOf(CallEndpointCompat.TYPE_BLUETOOTH, CallEndpointCompat.TYPE_WIRED_HEADSET, CallEndpointCompat.TYPE_EARPIECE).indexOf(it.type) }
            target?.let { t.calling?.use(it) }
        }
        Phone.tell()
    }
}
