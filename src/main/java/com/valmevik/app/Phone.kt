/*
 * Phone is a singleton that drives one SIP line and at most one current Talk, and it is also the
 * line's own event listener. start and wake connect by watching the default network and then
 * logging in, either with a stored ticket or with one requested from Server. An incoming call
 * reaches ringing, which builds or reuses a Talk, routes call and sound events back into lost,
 * ended and keptOut, and answers through send. When sound drops, whenHeard waits for the line to
 * be heard again so ringAgain can restore the call, and the call is ended if sound is still gone
 * after about 45 seconds. Nearly every state change finishes with tell, which updates the ear wake
 * lock and then notifies listeners, PhoneService and Shift.
 */
package com.valmevik.app

import android.app.AlarmManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.PowerManager
import android.os.SystemClock
import com.valmevik.sip.Call
import com.valmevik.sip.CallEvents
import com.valmevik.sip.Line
import com.valmevik.sip.LineEvents
import com.valmevik.sip.LineState
import org.json.JSONObject
import java.util.TimeZone

object Phone : LineEvents {

    private val context get() = App.context

    /**
     * Built lazily on first use, with this object receiving its line events.
     */
    private val line by lazy { Line(Net, this, Keep.instance) }

    var talk: Talk? = null
        private set

    private val listeners = mutableListOf<() -> Unit>()

    /**
     * The returned function removes this listener, and callers keep it to unsubscribe; a lambda
     * added twice is held twice, and each remover takes out one copy.
     */
    fun listen(what: () -> Unit): () -> Unit {
        listeners.add(what)
        return { listeners.remove(what) }
    }

    val state get() = line.state
    val heardAt get() = line.heardAt
    var refused = false
        private set
    var left = ""
        private set

    /**
     * True only while a Talk exists and its here flag is set; rest uses this to keep the line up
     * during a call.
     */
    val busy get() = talk?.here == true

    private var watching: ConnectivityManager.NetworkCallback? = null
    private var network: Network? = null

    private var asking = false
    var elsewhere = false
        private set
    private var lock: PowerManager.WakeLock? = null
    private var near: PowerManager.WakeLock? = null
    private var refusedAt = 0L
    private var talkedAt = 0L

    /**
     * While watched, the registration expiry drops from 3600 to 90 seconds. Turning it on
     * reconnects a wanted line that is Off, or otherwise checks it. It also widens auto-answer and
     * suppresses the after-call prompts in end.
     */
    var watched = false
        set(v) {
            field = v
            line.expires = if (v) 90 else 3600
            if (!v) return
            if (Keep.wanted && line.state == LineState.Off) connect() else line.check()
        }

    internal fun tell() {
        atEar()
        // The loop runs over a copy, so a listener that unsubscribes during the loop does not
        // disturb the iteration.
        listeners.toList().forEach { it() }
        PhoneService.look()
        Shift.look()
    }

    fun start(ticket: Ticket? = null) {
        if (ticket != null) Keep.login = ticket
        Keep.wanted = true
        // Clearing elsewhere lets the user take the line back after another device had claimed it.
        elsewhere = false
        connect()
    }

    fun stop() {
        Keep.forget()
        hangUp()
        line.stop()
        unwatch()
        refused = false
        tell()
    }

    /**
     * Does nothing unless the line is wanted. A Ready line only gets a check, and any other state
     * reconnects.
     */
    fun wake() {
        if (!Keep.wanted) return
        Sound.warm(context)
        if (line.state == LineState.Ready) line.check() else connect()
    }

    fun rest() {
        if (busy) return
        // A second rest on a line that is already down returns here, so listeners are not told
        // twice.
        if (line.state == LineState.Off && watching == null) return
        line.stop()
        unwatch()
        tell()
    }

    fun check() = line.check()

    private fun connect() {
        watchNetwork()
        val t = Keep.login
        if (t != null && t.good) {
            // A good ticket starts an Off line or logs in again on a started one; without one, a
            // ticket is requested instead.
            if (line.state == LineState.Off) line.start(t.login) else line.login(t.login)
        } else askForLogin()
        tell()
    }

    private fun askForLogin() {
        // The asking flag allows only one request at a time and is cleared when the reply arrives.
        // Replies are applied only while the line is still wanted, but tell runs either way.
        if (asking) return
        asking = true
        Steps.mark("asked")
        Server.phone { ticket, code ->
            asking = false
            if (Keep.wanted) {
                if (ticket != null) {
                    refused = false
                    Keep.login = ticket
                    if (line.state == LineState.Off) line.start(ticket.login) else line.login(ticket.login)
                } else when (code) {
                    "other_device" -> { elsewhere = true; line.stop() }
                    "signed_out" -> { line.stop(); Ready.out() }
                    "unreachable" -> main.postDelayed({
                        // The unreachable case retries after 3 s, and only if the line is still
                        // not Ready, still wanted and still watching the network.
                        if (line.state != LineState.Ready && Keep.wanted && watching != null) askForLogin()
                    }, 3000)
                    else -> refused = true
                }
            }
            tell()
        }
    }

    /**
     * For example, a refusal at t=0 asks again at once, but a second refusal at t=10 s is under
     * 15000 ms and waits 10 s. Clearing the ticket forces a fresh one.
     */
    override fun refused() {
        // Refused again soon after the last time: wait before asking anew.
        val again = System.currentTimeMillis() - refusedAt < 15000
        refusedAt = System.currentTimeMillis()
        Keep.login = null
        main.postDelayed({ if (Keep.wanted) askForLogin() }, if (again) 10000L else 0L)
    }

    override fun line(state: LineState) {
        if (state == LineState.Ready) {
            Steps.mark("ready")
            refused = false
            // A Talk whose sound was lost (lostAt > 0) is rung again once the line is Ready.
            talk?.let { if (it.lostAt > 0) ringAgain(it) }
            Trial.ready()
        }
        tell()
    }

    private fun watchNetwork() {
        // Only one callback is registered at a time, and a null network means no network has been
        // reported yet.
        if (watching != null) return
        val watch = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) {
                main.post {
                    // Events are handled on the main thread, and those from a callback that has
                    // since been replaced or unregistered are dropped.
                    if (watching !== this) return@post
                    if (network == null || network == n) {
                        // The first network only triggers a check. A switch to a different network
                        // marks a talking call as lost and restarts the line.
                        if (network == null) line.check()
                    } else {
                        talk?.takeIf { it.now == Talk.Is.Talking }?.let { t -> lost(t, "the network changed") }
                        line.restart()
                    }
                    network = n
                }
            }

            override fun onLost(n: Network) {
                main.post {
                    // Only the loss of the network currently in use counts.
                    if (watching !== this || network != n) return@post
                    talk?.takeIf { it.now == Talk.Is.Talking }?.let { t -> lost(t, "no network") }
                }
            }
        }
        watching = watch
        network = null
        context.getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(watch)
    }

    private fun unwatch() {
        watching?.let { context.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        watching = null
        network = null
    }

    fun known(id: String, name: String, warn: String) {
        val t = talk ?: return
        // Only the current, still-present, non-test Talk with the same id is updated. Blank values
        // are ignored, and tell runs only when something changed.
        if (t.id != id || !t.here || t.test) return
        val n = name.trim()
        val w = warn.trim()
        if ((n.isNotEmpty() && n != t.name) || (w.isNotEmpty() && w != t.warn)) {
            if (n.isNotEmpty()) { t.name = n; t.caller = n }
            if (w.isNotEmpty()) t.warn = w
            tell()
        }
    }

    override fun ringing(call: Call) {
        Steps.mark("invite")
        Busy.stop()
        // A test call is refused with 480 when Trial is off or another call is live. An auto call
        // carrying the id of the call the user just hung up is refused with 603.
        if (call.check && (!Trial.on || busy)) {
            call.decline(480)
            return
        }
        if (call.auto && call.id == left) {
            call.decline(603)
            return
        }
        // A Talk with the same id is reused; any other current Talk is ended first.
        val t = talk?.takeIf { it.id == call.id } ?: run {
            talk?.let { end(it) }
            Talk(call.id)
        }
        // The call being talked on rang again: carry on with it.
        val resume = t === talk && t.now == Talk.Is.Talking
        // Drops the previous Call and audio before the new call is attached.
        letGo(t)

        t.call = call
        t.test = call.check
        // Test calls get fixed text. Otherwise a non-blank value from the new call wins, and a
        // blank one keeps the earlier value.
        t.campaign = if (t.test) "A test" else call.campaign.ifEmpty { t.campaign }
        t.caller = if (t.test) "Answer, and say something" else t.name.ifEmpty { call.caller }
        t.warn = if (t.test) "" else call.warn.ifEmpty { t.warn }
        t.rang = if (t.test) "" else call.rang.ifEmpty { t.rang }
        t.auto = call.auto && !t.test
        t.again = 0
        if (!resume) t.now = Talk.Is.Ringing
        talk = t

        call.events = object : CallEvents {
            override fun connected() {
                // This identity check ignores events from a call that has since been replaced.
                if (t.call !== call) return
                Steps.mark("taken")
                tell()
            }

            override fun ended(theirs: Boolean) {
                if (t.call === call) this@Phone.ended(t, theirs)
            }
        }

        // Auto calls are answered at once while the app is watched or shortly after the last call.
        val answer = resume || (t.auto && (watched || System.currentTimeMillis() - talkedAt < 120_000))
        call.ring()
        if (answer && !resume) t.now = Talk.Is.Answering
        Steps.mark("ringing")
        tell()
        // Calling is created once per Talk, so a re-ring keeps the existing one.
        if (t.calling == null) {
            t.calling = Calling(context, t).also { it.begin(answer) }
        }
        t.audio = Sound(context, call.offer, Keep.login?.ice ?: emptyList(), events(t))
        // Audio stays muted while the user has muted the call or it is on hold.
        t.audio?.muted = t.muted || t.held
        if (answer) send(t)
    }

    private fun events(t: Talk) = object : SoundEvents {
        // Sound events are ignored once the Talk has been replaced or is no longer here.
        private val mine get() = t === this@Phone.talk && t.here

        override fun soundUp() {
            if (!mine) return
            t.sound = true
            t.lostAt = 0
            tell()
        }

        override fun soundLost(why: String) {
            if (mine) lost(t, why)
        }

        override fun soundFailed(why: String) {
            if (mine) lost(t, why)
        }

        override fun weak(poor: Boolean) {
            if (!mine) return
            t.weak = poor
            tell()
        }

        override fun keptOut() {
            if (mine) keptOut(t)
        }
    }

    internal fun keptOut(t: Talk) {
        // Reports only for non-test calls where the line was heard after the call was answered.
        if (t.test || line.heardAt <= t.answeredAt) return
        note("sound kept out")
        val body = JSONObject().put("timezone", TimeZone.getDefault().id).put("browser", "ValmeVik app")
        Net.api("POST", "/calls/${t.id}/no-sound", body) { note("no sound: ${it.status}") }
    }

    fun answer() {
        val t = talk ?: return
        if (t.now != Talk.Is.Ringing) return
        Steps.mark("answered")
        t.now = Talk.Is.Answering
        send(t)
        tell()
    }

    private fun send(t: Talk) {
        val live = t.call ?: return
        // answeredAt is set only on the first answer, so a re-ring keeps the original time.
        // Clearing left stops later auto calls with that id from being declined.
        if (t.answeredAt == 0L) t.answeredAt = System.currentTimeMillis()
        left = ""
        t.calling?.active()
        // The produced SDP is dropped if the call was replaced or the Talk left while the answer
        // was being prepared.
        t.audio?.answer { sdp ->
            if (t.call !== live || !t.here) return@answer
            Steps.mark("said")
            live.answer(sdp)
            t.now = Talk.Is.Talking
            tell()
        }
    }

    fun decline() {
        val t = talk ?: return
        if (t.now != Talk.Is.Ringing) return
        t.call?.decline()
    }

    fun hangUp() {
        val t = talk ?: return
        if (!t.here) return
        // A ringing call is declined instead.
        if (t.now == Talk.Is.Ringing) {
            decline()
            return
        }
        // Recording the id makes ringing refuse an auto re-ring of this call with 603. End is
        // called here only when there is no live call or its hangUp returns true.
        left = t.id
        if (!t.test) Net.api("POST", "/calls/${t.id}/hang-up", JSONObject()) { }
        val live = t.call
        if (live == null || live.hangUp()) end(t)
    }

    fun hasLeft() {
        left = ""
        tell()
    }

    fun mute(on: Boolean) {
        val t = talk ?: return
        t.muted = on
        t.audio?.muted = on || t.held
        tell()
    }

    fun held(on: Boolean) {
        val t = talk ?: return
        // away records what the user wants, while held records what the server has confirmed. Test
        // calls hold only locally.
        if (t.away == on) return
        t.away = on
        if (t.test) {
            t.held = on
            t.audio?.muted = on || t.muted
            tell()
            return
        }
        if (on) hold(t) else {
            val was = t.held
            t.held = false
            t.holdRefused = false
            t.audio?.muted = t.muted
            // Hold is turned off on the server only if it had confirmed the hold.
            if (was) Net.api("POST", "/calls/${t.id}/hold", JSONObject().put("on", false)) { }
            tell()
        }
    }

    private fun hold(t: Talk) {
        // While the user still wants hold, a failure is retried every 3 s. If the user released
        // hold before the reply arrived, a successful hold is undone.
        if (t !== talk || !t.away || t.held || !t.here) return
        Net.api("POST", "/calls/${t.id}/hold", JSONObject().put("on", true)) { r ->
            if (t !== talk || !t.here) return@api
            if (!t.away) {
                if (r.ok) Net.api("POST", "/calls/${t.id}/hold", JSONObject().put("on", false)) { }
            } else if (r.ok) {
                t.held = true
                t.holdRefused = false
                t.audio?.muted = true
                tell()
            } else {
                note("hold: ${r.status} ${r.code}")
                t.holdRefused = true
                tell()
                main.postDelayed({ hold(t) }, 3000)
            }
        }
    }

    fun dropIfStill(id: String) {
        val t = talk ?: return
        if (t.id == id) end(t)
    }

    internal fun lost(t: Talk, why: String) {
        // Handled once per loss, and only while Talking.
        if (t.lostAt > 0 || t.now != Talk.Is.Talking) return
        note("sound lost: $why")
        t.lostAt = System.currentTimeMillis()
        if (line.state == LineState.Ready) line.check()
        val wanted = t.call
        main.postDelayed({ whenHeard(t, wanted) }, 3000)
        // Give up on the call if the sound is still gone after a while.
        main.postDelayed({
            // The 44000 ms threshold under the 45 s delay allows for timer slack, and a recovery
            // in between resets lostAt to 0.
            if (t === talk && t.lostAt > 0 && System.currentTimeMillis() - t.lostAt > 44000) end(t)
        }, 45_000)
        tell()
    }

    private fun whenHeard(t: Talk, wanted: Call?) {
        // Polls every 500 ms until the line is Ready and was heard after the loss. It stops if the
        // Talk was replaced, the sound recovered, or the call changed.
        if (t !== talk || t.lostAt == 0L || wanted == null || t.call !== wanted) return
        if (line.state == LineState.Ready && line.heardAt > t.lostAt) ringAgain(t) else
            main.postDelayed({ whenHeard(t, wanted) }, 500)
    }

    private fun ringAgain(t: Talk) {
        // A test call is ended rather than resumed.
        if (t.test) {
            end(t)
            return
        }
        // Rate-limited through again to one try per 8 s.
        if (line.state != LineState.Ready || System.currentTimeMillis() - t.again < 8000) return
        t.again = System.currentTimeMillis()
        note("ring again")
        t.call?.lost()
    }

    internal fun ended(t: Talk, theirs: Boolean) {
        letGo(t)
        // If the call ends within 15 s of a ring-again, lostAt is kept positive and the Talk is
        // kept for 15 s. It is ended only if no new call arrived and no further ring-again
        // happened in that time.
        if (t.again > 0 && System.currentTimeMillis() - t.again < 15_000) {
            t.lostAt = maxOf(t.lostAt, 1)
            val tried = t.again
            main.postDelayed({ if (t === talk && t.call == null && t.again == tried) end(t) }, 15_000)
            tell()
            return
        }
        // When the other side hangs up a live call, a 1.2 s grace period lets a re-ring arrive
        // before the Talk ends.
        if (theirs && t.now == Talk.Is.Talking && t.here) {
            main.postDelayed({ if (t === talk && t.call == null) end(t) }, 1200)
            tell()
        } else end(t)
    }

    private fun letGo(t: Talk) {
        val live = t.call
        t.call = null
        if (live != null) {
            // Events are detached before drop, so the dropped call cannot report back into this
            // Talk.
            live.events = null
            live.drop()
        }
        t.audio?.close()
        t.audio = null
    }

    private fun end(t: Talk) {
        if (!t.here) return
        // talkedAt is recorded only for answered non-test calls and feeds the auto-answer window
        // in ringing; missed means the call was still ringing.
        if (t.now != Talk.Is.Ringing && !t.test) talkedAt = System.currentTimeMillis()
        val missed = t.now == Talk.Is.Ringing
        letGo(t)
        t.now = Talk.Is.Over
        t.calling?.over()
        if (talk === t) talk = null
        val steps = Steps.end()
        note(if (missed) "not answered" else "over")
        if (t.test) Trial.over(steps)
        tell()
        if (!t.test && !watched) {
            if (!missed) Ready.news("How did the call go?", "Open ValmeVik for your notes and the result.")
            main.postDelayed({ Ready.ask(missed) }, 1500)
        }
    }

    /**
     * A single lock that is not reference-counted, so each acquire only renews the timeout and one
     * release frees it.
     */
    fun stayAwake(ms: Long) {
        val wake = lock ?: run {
            context.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valmevik:call").apply {
                    setReferenceCounted(false)
                    lock = this
                }
        }
        wake.acquire(ms)
    }

    fun maySleep() {
        val wake = lock ?: return
        if (!wake.isHeld) return
        wake.release()
    }

    /**
     * Schedules a wakeup alarm about 15 minutes ahead that may fire during idle mode; cancel uses
     * the same PendingIntent from Buttons.press.
     */
    fun lookAgain(on: Boolean) {
        val alarm = context.getSystemService(AlarmManager::class.java)
        val to = Buttons.press(context, Buttons.CHECK)
        if (on) alarm.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 15 * 60_000,
            to
        ) else alarm.cancel(to)
    }

    /**
     * The proximity lock is wanted while a call that is no longer ringing is routed to the
     * earpiece. It is created only when first wanted, and nothing happens on devices that do not
     * support it.
     */
    private fun atEar() {
        val t = talk
        val want = t != null && t.now != Talk.Is.Ringing && Routes.atEar(t)
        val wake = near ?: if (!want) return else {
            val power = context.getSystemService(PowerManager::class.java).takeIf {
                it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
            } ?: return
            power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "valmevik:ear")?.apply {
                setReferenceCounted(false)
            }.also { near = it } ?: return
        }
        if (want) {
            // Held for at most 4 hours.
            if (!wake.isHeld) wake.acquire(4 * 60 * 60_000L)
        } else if (wake.isHeld) {
            // Release waits until the proximity sensor reports nothing near, so the screen does
            // not turn on against the face.
            wake.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        }
    }

}
