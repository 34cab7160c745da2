/*
 * Keeps the app's small persistent values in one private SharedPreferences file. Each getter reads
 * on every call and each setter writes in the background with apply. The device and instance ids
 * are created and saved on their first read, so later reads return the same id. Stored JSON that
 * fails to parse comes back as null or an empty array rather than throwing. forget clears only the
 * sign-in related keys.
 */
package com.valmevik.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID

/**
 * Small saved facts in the "phone" preferences: a locally made device id,
 * the install id, the login ticket, the wanted switch, trial and shift data.
 */
object Keep {
    /**
     * Opened on first property access, so App.context must already be set by then.
     */
    private val prefs by lazy { App.context.getSharedPreferences("phone", Context.MODE_PRIVATE) }

    val device: String
        get() {
            var id = prefs.getString("device", null)
            if (id == null) {
                // Four random bytes become eight lowercase hex characters; for example, the bytes
                // 0x0a 0xff 0x00 0x7c give "0aff007c".
                val bytes = ByteArray(4).also { SecureRandom().nextBytes(it) }
                id = bytes.joinToString("") { "%02x".format(it) }
                prefs.edit().putString("device", id).apply()
            }
            return id
        }

    val instance: String
        get() {
            // Same pattern as device, but with a 36-character random UUID string.
            var id = prefs.getString("instance", null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                prefs.edit().putString("instance", id).apply()
            }
            return id
        }

    var wanted: Boolean
        get() = prefs.getBoolean("wanted", false)
        set(v) = prefs.edit().putBoolean("wanted", v).apply()

    var state: String
        get() = prefs.getString("state", "") ?: ""
        set(v) = prefs.edit().putString("state", v).apply()

    var agent: String
        get() = prefs.getString("agent", "") ?: ""
        set(v) = prefs.edit().putString("agent", v).apply()

    var pushToken: String
        get() = prefs.getString("push", "") ?: ""
        set(v) = prefs.edit().putString("push", v).apply()

    /** The saved login ticket as JSON; null when missing or unreadable. */
    var login: Ticket?
        get() = prefs.getString("login", null)?.let {
            // A parse error or a throwing Ticket.read both yield null, so a corrupt entry looks
            // like being signed out.
            runCatching { Ticket.read(JSONObject(it)) }.getOrNull()
        }
        set(v) = prefs.edit()
            .apply { if (v == null) remove("login") else putString("login", v.json.toString()) }.apply()

    /**
     * Defaults to true when never set, unlike wanted, which defaults to false.
     */
    var stay: Boolean
        get() = prefs.getBoolean("stay", true)
        set(v) = prefs.edit().putBoolean("stay", v).apply()

    /**
     * A missing key parses "[]" and malformed text falls back to a new empty array. Each read
     * builds a fresh array, so changes to it persist only when assigned back through the setter.
     */
    var shifts: JSONArray
        get() = runCatching { JSONArray(prefs.getString("shifts", "[]")) }
            .getOrDefault(JSONArray())
        set(v) = prefs.edit().putString("shifts", v.toString()).apply()

    var steps: JSONArray
        get() = runCatching { JSONArray(prefs.getString("steps", "[]")) }
            .getOrDefault(JSONArray())
        set(v) = prefs.edit().putString("steps", v.toString()).apply()

    var trial: String
        get() = prefs.getString("trial", "") ?: ""
        set(v) = prefs.edit().putString("trial", v).apply()

    /**
     * Returns 0 when never written.
     */
    var trialAt: Long
        get() = prefs.getLong("trialAt", 0)
        set(v) = prefs.edit().putLong("trialAt", v).apply()

    /** Sign out / reset: drop the trial, the login, the wanted switch and
     *  the state (device id, agent, shifts and steps stay). */
    fun forget() {
        // All four removals go into one editor and are committed together.
        prefs.edit().apply {
            remove("trial"); remove("login"); remove("wanted"); remove("state")
        }.apply()
    }
}
