/*
 * The foreground service that keeps the line: while a call rings it shows Ringer.ringing, during a
 * call Ringer.call, and while the line is wanted and kept (Keep.stay, a visible app, or a wake-up
 * still going) Ringer.ready. Otherwise the line rests, the phone may sleep, and the service stops.
 * look(true) may start the service, as from a screen in view or a wake-up; look() only updates it.
 * While the line rests and is still wanted, the 15-minute check alarm is set; once unwanted, it goes.
 */
package com.valmevik.app

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.valmevik.sip.LineState

class PhoneService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        look(true)
        if (shown == 0) stopSelf()
        return START_STICKY
    }

    override fun onDestroy() {
        if (running === this) running = null
        super.onDestroy()
    }

    companion object {
        private var running: PhoneService? = null
        /** The notice up now: Ringer.RINGING, CALL, READY, or 0 for none. */
        private var shown = 0

        /** A wake-up: the line comes back, and the service with it. */
        fun wake() {
            Phone.wake()
            look(true)
        }

        fun look(force: Boolean = false) {
            val c = App.context
            val t = Phone.talk
            when {
                t != null && t.now == Talk.Is.Ringing -> show(Ringer.RINGING, Ringer.ringing(c, t), force)
                t != null -> show(Ringer.CALL, Ringer.call(c, t), force)
                Keep.wanted && (Keep.stay || Phone.watched || Steps.going) -> show(Ringer.READY, Ringer.ready(c, words()), force)
                else -> {
                    hide()
                    Phone.lookAgain(Keep.wanted)
                    if (!Phone.watched) { Phone.rest(); Phone.maySleep() }
                }
            }
        }

        private fun words() = when (Phone.state) {
            LineState.Ready -> if (Keep.state == "break") "On a break" else "Ready for calls"
            LineState.Lost -> "Getting the line back"
            else -> "Connecting"
        }

        private fun show(id: Int, n: Notification, force: Boolean) {
            val c = App.context
            val s = running
            when {
                s != null -> s.startForeground(id, n)
                force -> runCatching { ContextCompat.startForegroundService(c, Intent(c, PhoneService::class.java)) }
                    .onFailure { note("phone service: $it") }
                else -> Ringer.post(c, id, n)
            }
            if (shown != 0 && shown != id) Ringer.gone(c, shown)
            shown = id
        }

        private fun hide() {
            if (shown != 0) Ringer.gone(App.context, shown)
            shown = 0
            running?.let {
                it.stopForeground(STOP_FOREGROUND_REMOVE)
                it.stopSelf()
            }
        }
    }
}
