/*
 * Keeps this phone known to the server and tracks the agent's state, and tells the agent about
 * changes in notifications. A new or changed agent id leads to register, which gets a push token,
 * sends it with the device, phone name and public key, and keeps the reply in push and why. ask
 * reads the state from the server, and state stores it, calling Phone.tell only when it changes.
 * news posts each notice under the same Ringer.NEWS id, so a newer notice replaces an older one.
 */
package com.valmevik.app

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

object Ready {

    /** Whether the server can reach this phone by push; null until it says. */
    var push: Boolean? = null
        private set

    /** The server's reason for refusing this phone, when it does. */
    var why: String = ""
        private set

    /**
     * True once any FirebaseApp exists; without one, token hands back an empty string at once.
     */
    val firebase get() = FirebaseApp.getApps(App.context).isNotEmpty()
    /**
     * isDeviceSecure is true when a PIN, pattern or password is set.
     */
    val locks: Boolean get() = App.context.getSystemService(KeyguardManager::class.java).isDeviceSecure

    fun agent(id: String, name: String) {
        if (id.isEmpty()) return
        // Key.forget runs before the new id is stored, so nothing Key holds carries over from
        // another agent. The same id leaves Key alone.
        if (Keep.agent != id) { Key.forget(); Keep.agent = id }
        note("agent")
        register()
    }

    fun register() {
        if (Keep.agent.isEmpty()) return
        token { tok ->
            Net.api("PUT", "/agent/app", JSONObject()
                .put("device", Keep.device).put("name", phoneName())
                .put("push_token", tok).put("public_key", Key.public())) { a ->
                push = if (a.ok) a.body.optBoolean("push") else null
                // Only a 403 fills why, with the reply's code; any other status clears it.
                why = if (a.status == 403) a.code else ""
                note("known: ${a.status}")
                Phone.tell()
            }
        }
    }

    private fun token(then: (String) -> Unit) {
        // With no Firebase, registering still goes ahead with an empty token.
        if (!firebase) return then("")
        FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
            main.post {
                if (t.isSuccessful) Keep.pushToken = t.result.orEmpty()
                else note("push: ${t.exception}")
                // On failure the last stored Keep.pushToken is sent, so an earlier token outlives
                // a failed refresh.
                then(Keep.pushToken)
            }
        }
    }

    private fun phoneName(): String {
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        // For example, "samsung" and "SM-G991B" give "Samsung SM-G991B", while a model "Google
        // Pixel 7" from maker "google" stays as it is, since the match ignores case.
        val name = if (model.startsWith(maker, true)) model else "$maker $model"
        return name.take(60)
    }

    fun state(s: String) {
        // The same state twice is a no-op, so Phone.tell runs only on a real change.
        if (s == Keep.state) return
        Keep.state = s
        Phone.tell()
    }

    /** Signed out: stop, and forget the agent and their key. */
    fun signedOut() {
        Phone.stop()
        Key.forget()
        Keep.agent = ""
        push = null; why = ""
    }

    /** A screen lock is what lets calls ring over one. Without one, stepping
     *  away means going on break, and we tell them why. */
    fun away() {
        if (locks || Keep.state != "ready") return
        Net.api("POST", "/agent/state", JSONObject().put("state", "break")) { a ->
            if (!a.ok) return@api
            // The local state moves only after the server has accepted the break.
            state("break")
            news("You\u2019re on a break", "To take calls with ValmeVik out of sight, this phone needs a screen lock. Set one in Android\u2019s settings, under Security.")
        }
    }

    /** Ask the server where we stand, and tell about a change this phone
     *  didn't make itself. */
    fun ask(rang: Boolean = false) {
        if (!Keep.wanted) return
        Net.api("GET", "/agent/home") { a ->
            if (a.status == 401) return@api out()
            if (!a.ok || !a.body.has("agent")) return@api
            val me = a.body.optJSONObject("agent")
            // A missing agent object gives "off", but an agent with no "state" key gives an empty
            // string.
            val state = me?.optString("state") ?: "off"
            val was = Keep.state
            state(state)
            // Only when no screen is watching, and only for a fall from ready or ringing.
            if (Phone.watched) return@api
            // For example, ready to break notifies, while break to off does not, because the state
            // was not ready or ringing before.
            if (state !in setOf("break", "off") || was !in setOf("ready", "ringing")) return@api

            if (state == "off") {
                news("You\u2019re signed out of calls", "Calls don\u2019t ring here any more. Open ValmeVik to take calls again.")
            } else {
                val title = if (rang) "You missed a call" else "You\u2019re on a break"
                val why = me?.optString("why").orEmpty().ifEmpty {
                    "Calls don\u2019t ring while you\u2019re on a break. Open ValmeVik to go Ready."
                }
                // check is true only when the server sent a "why" key, even an empty one, so a tap
                // opens CheckActivity instead of MainActivity.
                news(title, why, check = me?.has("why") == true)
            }
        }
    }

    /** Signed out by the server: stop, and say so. */
    fun out() {
        if (Phone.watched || !Keep.wanted) return
        Phone.stop()
        news("You\u2019re signed out", "Calls don\u2019t ring here any more. Open ValmeVik to sign in.")
    }

    fun news(title: String, text: String, check: Boolean = false) {
        val c = App.context
        val note = NotificationCompat.Builder(c, "news")
            .setSmallIcon(R.drawable.phone)
            .setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(if (check) CheckActivity.open(c) else MainActivity.open(c))
            .setAutoCancel(true).setColor(c.getColor(R.color.blue)).build()
        // A failure to post is swallowed.
        runCatching { (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(Ringer.NEWS, note) }
    }
}
