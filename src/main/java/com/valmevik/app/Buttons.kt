/*
 * Receives notification-button broadcasts and maps each action to Phone, Ready or
 * PhoneService-free calls. press() builds the PendingIntent, using the action's hashCode as the
 * request code so each action keeps its own intent.
 */
package com.valmevik.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class Buttons : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        // Unknown actions are ignored.
        when (i.action) {
            DECLINE -> Phone.decline()
            HANG_UP -> Phone.hangUp()
            CHECK -> {
                // The awake window of 10000 ms is asked for before the check and the follow-up
                // calls run.
                Phone.stayAwake(10_000)
                Phone.check()
                Phone.lookAgain(true)
                Ready.ask()
            }
        }
    }

    companion object {
        const val DECLINE = "decline"
        const val HANG_UP = "hang_up"
        const val CHECK = "check"

        fun press(c: Context, what: String): PendingIntent =
            Ringer.press(c, Intent(c, Buttons::class.java).setAction(what), what.hashCode())
    }
}
