/*
 * Runs a wake-up test: the server is asked to ring this phone in AFTER seconds, and the request's
 * id and time are kept. When a woken call carries that id, the test is on and a sound check is
 * asked for. over then turns the call's step times into the message that words shows.
 */
package com.valmevik.app

import com.valmevik.sip.LineState
import org.json.JSONObject

// The test: the server is asked to ring this phone, to find out if it can be woken up
// while it is locked.
object Trial {
    // Seconds until it rings.
    private const val AFTER = 15
    // How long to wait for the call to arrive.
    private const val LIMIT = 75_000L
    private const val TRIES = 30

    // A test call has arrived and is under way.
    var on = false
        private set
    // The sound check was asked for.
    private var asked = false
    private var starting = false

    val going get() = on || starting || waiting
    private var problem = ""

    /**
     * The cases are checked in order, so starting wins over on. Once the 75-second wait passes
     * with the request still set, the failure text replaces the waiting text. Otherwise the last
     * problem is shown.
     */
    val words get() = when {
        starting -> "One moment."
        on -> "It\u2019s ringing."
        waiting -> "Now lock this phone and put it down. It rings in about $AFTER seconds." +
            " Answer, and you hear yourself after a beep."
        Keep.trial.isNotEmpty() -> "Nothing came. Do what it says to do above, and try again." +
            " If it\u2019s all good, tell us."
        else -> problem
    }

    // Asked for, and still within the time it should come in.
    private val waiting get() = Keep.trial.isNotEmpty() &&
        System.currentTimeMillis() - Keep.trialAt < LIMIT

    fun begin() {
        problem = ""
        // A test is refused while the state is ready or a call is in progress.
        if (Keep.state == "ready" || Phone.busy) {
            problem = if (Phone.busy) "Finish your call first."
                else "Take a break first, so that no caller has to wait for it."
            Phone.tell(); return
        }
        starting = true
        Phone.tell()
        Server.phone { _, code ->
            if (code == "other_device") {
                starting = false
                problem = "Your calls ring on your other device now. Open ValmeVik here, " +
                    "choose \u201cTake calls here\u201d, and try again."
                Phone.tell(); return@phone
            }
            ask()
        }
    }

    private fun ask() {
        Net.api(
            "POST", "/agent/app/try",
            JSONObject().put("device", Keep.device).put("after_s", AFTER)
        ) { a ->
            starting = false
            if (!a.ok) problem = said(a, "This phone can\u2019t be woken yet. Calls ring for " +
                "as long as ValmeVik is running.")
            else {
                // The time and id start the 75-second wait that waiting checks. The delayed tell
                // redraws the screen one second after that wait ends.
                Keep.trialAt = System.currentTimeMillis()
                val id = a.body.optString("id")
                Keep.trial = id
                Phone.rest()
                // Refresh the screen once the wait is over.
                main.postDelayed({ Phone.tell() }, LIMIT + 1000)
            }
            Phone.tell()
        }
    }

    // The phone was woken for a call: is it the test this phone asked for?
    fun woken(id: String): Boolean {
        // Clearing the id means that one request matches only one woken call.
        if (id != Keep.trial || Keep.agent.isEmpty()) return false
        Keep.trial = ""
        on = true
        asked = false
        problem = ""
        // If nothing rings, it must not stay up forever.
        main.postDelayed({
            // The watchdog fires after 30 seconds. It does nothing if the test has already ended
            // or a call is in progress.
            if (on && !Phone.busy) over(
                "It woke up, but nothing rang. ${if (Phone.state == LineState.Ready) "" else "It couldn\u2019t connect. Check your internet."}".trim()
            )
        }, 30_000)
        return true
    }

    // Ask the server for the sound check, once; retried while the server has no phone yet.
    fun ready(tries: Int = TRIES) {
        // A fresh call returns if the check was already asked for. Retries pass a smaller tries,
        // so they get through: up to 30 more, 500 ms apart (about 15 seconds), while the server
        // answers no_phone.
        if (!on || asked && tries == TRIES) return
        asked = true
        Net.api("POST", "/agent/sound-check") { a ->
            if (!a.ok && on) {
                if (a.code == "no_phone" && tries > 0) main.postDelayed({ ready(tries - 1) }, 500)
                else over(said(a, "It woke up, but it couldn\u2019t be rung."))
            }
        }
    }

    // What the server said - when it said anything. "It couldn't be reached" when it could not.
    private fun said(a: Net.Answer, fallback: String): String = when {
        // Status 0 is treated as no reply. A 4xx other than cant_wake shows the server's error
        // message, or the fallback if it sent none.
        a.status == 0 -> "The server couldn\u2019t be reached. Check your internet."
        a.status in 400..499 && a.code != "cant_wake" ->
            a.body.optJSONObject("error")?.optString("message").orEmpty().ifEmpty { fallback }
        else -> fallback
    }

    // The result of the test, from the steps of the call.
    fun over(steps: JSONObject?) {
        // Step times are in milliseconds, and a step that was never marked gives null. With
        // ringing 4200, answered 9000 and sound 9600, this reports a ring after 4.2 seconds and
        // sound 0.6 seconds after answering.
        fun at(key: String) = steps?.takeIf { it.has(key) }?.getLong(key)?.div(1000.0)
        val ringing = at("ringing")
        val heard = at("answered")
        val sound = at("sound")
        over(
            when {
                ringing == null -> "It woke up, but nothing rang."
                heard == null -> "It rang after ${secs(ringing)}, and wasn\u2019t answered."
                sound == null ->
                    "It rang after ${secs(ringing)}, but no sound got through."
                else ->
                    "It works. It rang after ${secs(ringing)}, and there was sound " +
                    "${secs(sound - heard)} after you answered."
            }
        )
    }

    private fun secs(s: Double) = "%.1f".format(s) + " seconds"

    private fun over(words: String) {
        // Only the first result after a test call arrives is shown, because on is cleared here.
        if (!on) return
        on = false
        problem = words
        Ready.news("This phone\u2019s test", words, true)
        Phone.tell()
    }
}
