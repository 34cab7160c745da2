/*
 * Stand-in for Firebase Cloud Messaging, which no registry here serves, and for the push service
 * behind it, which lives on this machine. getInstance().token hands out this install's token,
 * made once, and tells the app's receiver of it as onNewToken. push(token, data) delivers a message
 * to the receiver of the install that holds the token: the service of the app's own that the
 * manifest lists for com.google.firebase.MESSAGING_EVENT.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.security.SecureRandom
import java.util.concurrent.Executors

class RemoteMessage(val data: Map<String, String>, val sentTime: Long)

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

class FirebaseMessaging private constructor(private val context: Context) {

    val token: Task<String>
        get() {
            val task = Task<String>()
            post {
                val prefs = context.getSharedPreferences("push-stand-in", 0)
                val had = prefs.getString("token", null)
                val mine = had ?: ByteArray(24).also { SecureRandom().nextBytes(it) }
                    .joinToString("") { "%02x".format(it) }
                if (had == null) prefs.edit().putString("token", mine).commit()
                tokens[mine] = context
                task.finish(mine, null)
                if (had == null) receiver(context)?.onNewToken(mine)
            }
            return task
        }

    companion object {
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "push").apply { isDaemon = true } }
        private val tokens = java.util.concurrent.ConcurrentHashMap<String, Context>()

        fun getInstance() = FirebaseMessaging(FirebaseApp.getInstance().context)

        private fun post(what: () -> Unit) = worker.execute { runCatching(what).onFailure { it.printStackTrace() } }

        private fun receiver(c: Context): FirebaseMessagingService? {
            val found = c.packageManager.queryIntentServices(
                Intent("com.google.firebase.MESSAGING_EVENT").setPackage(c.packageName), 0)
            val name = found.firstOrNull()?.serviceInfo?.name ?: return null
            return Class.forName(name).getDeclaredConstructor().newInstance() as FirebaseMessagingService
        }

        /** The push service: deliver data to the install holding token; false when none does. */
        fun push(token: String, data: Map<String, String>): Boolean {
            val c = tokens[token] ?: return false
            val sent = System.currentTimeMillis()
            post { receiver(c)?.onMessageReceived(RemoteMessage(data, sent)) }
            return true
        }
    }
}
