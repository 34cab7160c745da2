/*
 * The phone check: a test call that finds out if this phone wakes for calls while locked, what the
 * server knows of its push, its screen lock, whether the line stays ready in the background, the
 * maker's battery screen, the permissions still missing, and the recent shifts and wake-ups. Built
 * with Page anew on each change that Phone.listen reports while the screen is shown.
 */
package com.valmevik.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import org.json.JSONArray
import java.text.DateFormat
import java.util.Date

/**
 * Every visit rebuilds the whole screen through show, both when it is created and whenever the
 * phone reports a change while the screen is in view.
 */
class CheckActivity : ComponentActivity() {

    /**
     * Holds the unsubscribe that Phone.listen returns. It is set in onStart, and onStop invokes
     * and clears it, so updates arrive only while the screen is visible.
     */
    private var stop: (() -> Unit)? = null

    /**
     * Registered as a field because an activity must register its result launchers before it
     * starts. Whatever the user grants or refuses, the callback rebuilds the page so the list of
     * missing permissions is current.
     */
    private val ask = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { show() }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        show()
    }

    override fun onStart() {
        super.onStart()
        // Subscribing and then showing again means anything that changed while the screen was
        // stopped appears at once, not only on the next reported change.
        stop = Phone.listen { show() }
        show()
    }

    override fun onStop() {
        stop?.invoke()
        stop = null
        super.onStop()
    }

    /**
     * Builds a fresh Page each time and replaces the content view with it. No view is updated in
     * place, so every line and button reflects the state at the moment show is called.
     */
    private fun show() {
        val page = Page(this)
        page.heading("This phone\u2019s check")
        page.say(Trial.words.ifEmpty { "A test call finds out if calls ring here while this phone is locked." })
        // The button is left out while a test call is under way.
        if (!Trial.going) page.button("Ring this phone") { Trial.begin() }

        // Having no Firebase at all takes precedence over the server's answer. A push value that
        // is neither true nor false falls through to the not-yet-answered line.
        page.say(when {
            !Ready.firebase -> "This phone can\u2019t be woken by the server: it has no push."
            Ready.push == true -> "The server can wake this phone."
            Ready.push == false -> "The server can\u2019t wake this phone yet."
            else -> "The server hasn\u2019t said yet whether it can wake this phone."
        })
        if (Ready.why.isNotEmpty()) page.say("The server says: ${Ready.why}")
        page.say(if (Ready.locks) "A screen lock is set, so calls ring over it."
            else "No screen lock is set. Set one in Android\u2019s settings, under Security.")

        page.say(if (Keep.stay) "ValmeVik stays ready in the background." else "ValmeVik rests in the background, until the server wakes it.")
        page.button(if (Keep.stay) "Rest in the background" else "Stay ready in the background") {
            // After the flip, staying ready wakes the line. Resting instead lets PhoneService.look
            // decide whether to keep or drop the service, with force so that it may start it. The
            // page is then rebuilt so the button's label flips.
            Keep.stay = !Keep.stay
            if (Keep.stay) PhoneService.wake() else PhoneService.look(true)
            show()
        }

        // Maker.of() may give null, in which case the battery section is left out.
        Maker.of()?.let { m ->
            page.heading(m.name)
            page.say(m.steps)
            page.button("Open the battery settings") { m.open(this) }
        }

        // Only the permissions still not granted are listed, and they are checked again on every
        // show.
        val missing = MainActivity.permissions().filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            // Each name is shortened to what follows its last dot, lowercased, with underscores
            // turned into spaces. For example, android.permission.POST_NOTIFICATIONS is shown as
            // "post notifications".
            page.say("ValmeVik still needs: " + missing.joinToString(", ") { it.substringAfterLast('.').lowercase().replace('_', ' ') } + ".")
            page.button("Allow") { ask.launch(missing.toTypedArray()) }
        }

        page.heading("Shifts")
        // The minutes are truncated: a shift with ms 150000 shows as 2 minutes.
        records(Keep.shifts).forEach { s ->
            page.say("${date(s.optLong("at"))}: ${s.optLong("ms") / 60_000} minutes, battery ${s.optInt("from")}% to " +
                "${s.optInt("to")}%, line lost ${s.optInt("cuts")} times")
        }
        page.heading("Wake-ups")
        records(Keep.steps).forEach { s ->
            val steps = s.keys().asSequence().filter { it !in setOf("at", "how", "cold", "started") }
                .joinToString(", ") { "$it ${"%.1f".format(s.optLong(it) / 1000.0)} s" }
            page.say("${date(s.optLong("at"))}, ${s.optString("how")}: $steps")
        }
        setContentView(page.view)
    }

    /**
     * Reads at most the first five entries. Entries that are not JSON objects are skipped, so
     * fewer than five may be shown.
     */
    private fun records(all: JSONArray) = (0 until minOf(all.length(), 5)).mapNotNull { all.optJSONObject(it) }

    /**
     * Short date and time in the device's locale. A record with no "at" gives 0, which is the
     * epoch.
     */
    private fun date(ms: Long) = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))

    companion object {
        // Request code 2 with FLAG_UPDATE_CURRENT means repeated calls share one PendingIntent for
        // this activity, and it is marked immutable.
        fun open(c: Context): PendingIntent =
            PendingIntent.getActivity(c, 2, Intent(c, CheckActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
