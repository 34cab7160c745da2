/*
 * The app's push receiver. A push wakes the phone for a call: it starts the wake-up's steps, hands
 * a test call's id to Trial, keeps the phone awake a while and wakes the line; if no call comes in
 * that while, the wake-up ends. A new token goes to the server.
 */
package com.valmevik.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class Push : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val ago = maxOf(0L, System.currentTimeMillis() - message.sentTime)
        val id = message.data["id"].orEmpty()
        main.post {
            Steps.start("push", ago)
            Trial.woken(id)
            Phone.stayAwake(AWAKE)
            PhoneService.wake()
            // The awake window ended with no call: the trail is kept, and the line rests.
            main.postDelayed({ if (!Phone.busy && Steps.going) { Steps.end(); PhoneService.look() } }, AWAKE)
        }
    }

    override fun onNewToken(token: String) {
        main.post {
            Keep.pushToken = token
            Ready.register()
        }
    }

    private companion object {
        /** How long a push keeps the phone awake for a call. */
        const val AWAKE = 30_000L
    }
}
