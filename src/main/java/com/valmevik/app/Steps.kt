/*
 * Records a timed trail of named checkpoints for the current call, held as one JSON object. start
 * opens a trail and saves any one still open, mark adds steps measured from the call's start, and
 * end closes the trail. Each closed trail is saved in Keep.steps, newest first.
 */
package com.valmevik.app

import android.content.Context
import android.os.Process
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

// The checkpoints. Every step of getting a call ringing is named and timed from the
// start of the call, and the finished trail is kept and written to the log.
object Steps {
    private var now: JSONObject? = null
    private var begun = 0L
    // Is this the first call since the process started? Only then does the process start
    // time say how long Android took before we got here.
    private var cold = true

    fun begin(c: Context) { cold = true }

    // A call began. `ago` is how long passed before we got here, so everything after is
    // measured from that earlier moment.
    fun start(how: String, ago: Long = 0L) {
        // An unfinished trail is saved before it is replaced, so it is not lost.
        now?.let { keep(it) }
        val elapsed = SystemClock.elapsedRealtime()
        // With ago 300, a step marked 50 ms after this line is stored as 350.
        begun = elapsed - ago
        now = JSONObject().put("at", System.currentTimeMillis() - ago).put("how", how)
        // Only the first call, and only within 10 seconds of the process starting, gets these.
        // started is the process start measured from the call's moment.
        if (cold && elapsed - Process.getStartElapsedRealtime() < 10_000) {
            now!!.put("cold", true)
                .put("started", Process.getStartElapsedRealtime() - begun)
        }
        cold = false
        mark(how)
    }

    // A step, timed from the call starting. Each one lands once: the first one to land counts.
    fun mark(step: String) {
        val n = now ?: return
        val ms = SystemClock.elapsedRealtime() - begun
        if (!n.has(step)) { n.put(step, ms); note("step $step $ms") }
    }

    val going get() = now != null

    // The finished trail. Also kept on the phone, with the last ones before it.
    fun end(): JSONObject? { now?.let { keep(it) }; val n = now; now = null; return n }

    // Newest first, at most 20.
    private fun keep(n: JSONObject) {
        val all = Keep.steps
        val next = JSONArray().put(n)
        for (i in 0 until minOf(all.length(), 19)) next.put(all.get(i))
        Keep.steps = next
        note("steps $n")
    }
}
