/*
 * Keeps one SIP registration alive over a WebSocket from `world.open` and answers requests that
 * arrive on it. `connect` opens the socket and, once it is open, `register` sends REGISTER.
 * `registered` handles the reply: it renews on success, answers a digest challenge, or refuses. On
 * a socket close or a silent timeout, `lost` retries with backoff. The counter `run` ties each
 * socket's callbacks to one connection attempt, and `quiet` clears the three timer handles before
 * every new attempt. Incoming INVITEs become `Call` objects kept in `calls` until `over` removes
 * them.
 */
package com.valmevik.sip

import java.security.SecureRandom
import java.util.Locale

/**
 * The SIP line: one WebSocket, one REGISTER, one remembered digest challenge,
 * and the calls that borrow them.
 */
class Line(
    private val world: World,
    private val on: LineEvents,
    private val instance: String,      // UUID sent as +sip.instance
    private val agent: String = "ValmeVik",
) {
    /**
     * Random per-instance names under the reserved `.invalid` domain, so the contact never
     * resolves; `token(8)` gives 12 hex characters here.
     */
    private val random = SecureRandom()
    private val host = token(8) + ".invalid"
    private val user = token(8)
    val contact = "<sip:$user@$host;transport=ws>"
    private val registerId = token(16)
    private val registerTag = token(8)

    var state = LineState.Off; private set
    /**
     * Registration lifetime in seconds; renewal fires at 60% of it.
     */
    var expires = 90

    private var login: Login? = null
    private var wire: Wire? = null
    private var up = false
    private var run = 0
    private var tries = 0
    private var registerSeq = 0
    private var asked: Map<String, String>? = null
    private var askedCount = 0
    private var proxied = false   // asked came from the proxy's 407
    private var answered = false
    private var waitingFor: (() -> Unit)? = null
    private var renew: (() -> Unit)? = null
    private var again: (() -> Unit)? = null
    var heardAt: Long = 0           // last 2xx from the proxy, epoch ms
        private set

    companion object {
        const val ALLOW = "INVITE,ACK,CANCEL,BYE,UPDATE,MESSAGE,OPTIONS,INFO,NOTIFY"
        private val COPIED = setOf("via", "from", "to", "call-id", "cseq")
        const val CONNECT_MS = 8_000L
        const val ANSWER_MS = 6_000L
    }

    private val calls = mutableListOf<Call>()

    fun start(with: Login) {
        login = with
        if (state == LineState.Off) connect()
    }

    /** Change credentials on the running line. */
    fun login(with: Login) {
        login = with
        asked = null
        // With the socket up, re-register at once without the old challenge; while connecting or
        // lost, start a fresh connection; when Off, only store the credentials for `start`.
        if (up) register() else if (state != LineState.Off) connect()
    }

    fun stop() {
        if (state == LineState.Off) return
        // Unregisters with expires 0 before closing; `register` sets no answer timer for this,
        // since nothing will be waited for.
        if (up && state == LineState.Ready) register(expiresValue = 0)
        // Bumping `run` makes any late callbacks from the old socket return early; drops iterate a
        // copy, because `over` may shrink `calls` meanwhile.
        run++; quiet(); wire?.close(); wire = null; up = false
        calls.toList().forEach { it.drop() }
        set(LineState.Off)
    }

    /** Reconnect now, skipping the backoff. */
    fun restart() {
        if (state == LineState.Off) return
        lost("the network changed", wait = 0)
    }

    /** Reconnect if the socket is down, or re-register if nothing is pending. */
    fun check() {
        if (state == LineState.Off) return
        if (!up) { connect(); return }
        // Skips re-registering while an answer timer is still pending, so overlapping REGISTERs
        // are not sent.
        if (waitingFor == null) register()
    }

    private fun set(s: LineState) {
        if (s == state) return
        state = s
        world.log("line $s")
        on.line(s)
    }

    private fun connect() {
        val l = login ?: return
        // Callbacks below compare their captured `mine` against `run` and ignore events from any
        // superseded socket.
        val mine = ++run
        quiet(); wire?.close(); up = false
        // Connecting is entered only from Off; reconnects after a loss keep the state chosen by
        // `lost`.
        if (state == LineState.Off) set(LineState.Connecting)
        expect(CONNECT_MS)
        wire = world.open(l.wsUrl, object : WireEvents {
            override fun opened() {
                if (mine != run) return
                up = true; asked = null; register()
            }
            override fun message(text: String) {
                if (mine != run) return
                Message.parse(text)?.let { receive(it) }
            }
            override fun closed(why: String) {
                if (mine != run) return
                lost(why)
            }
        })
    }

    /**
     * The default wait is read before `tries` grows: tries 0,1,2 give 1s, 2s, 4s, and 3 or more
     * are capped at 8s; `restart` passes 0.
     */
    private fun lost(why: String, wait: Long = minOf(1000L shl minOf(tries, 3), 8000L)) {   // 1s,2s,4s,8s
        world.log("line lost: $why")
        run++; quiet(); wire?.close(); wire = null; up = false
        tries++
        set(if (state == LineState.Ready || state == LineState.Lost) LineState.Lost else LineState.Connecting)
        again = world.later(wait) { connect() }
    }

    private fun quiet() {
        // Invokes and clears each handle returned by `world.later` for the answer timer, the
        // renewal and the reconnect.
        listOf(waitingFor, renew, again).forEach { it?.invoke() }
        waitingFor = null; renew = null; again = null
    }

    private fun expect(ms: Long) {
        waitingFor?.invoke()
        // If no answer arrives in time, the connection is treated as lost and the backoff path
        // takes over.
        waitingFor = world.later(ms) { waitingFor = null; lost("no answer") }
    }

    // ---- REGISTER ----

    private fun register(expiresValue: Int? = null) {
        val l = login ?: return
        val exp = expiresValue ?: expires
        val dest = "sip:${l.uri.substringAfter('@')}"
        val seq = ++registerSeq

        val headers = mutableListOf(
            "Via" to viaAndBranch(),
            "Max-Forwards" to "70",
            "To" to "<${l.uri}>",
            "From" to "<${l.uri}>;tag=$registerTag",
            "Call-ID" to registerId,
            "CSeq" to "$seq REGISTER",
            "Contact" to "${contact};+sip.ice;reg-id=1;+sip.instance=\"<urn:uuid:$instance>\";expires=$exp",
            "Expires" to "$exp",
            "Allow" to ALLOW,
            "Supported" to "path,gruu,outbound",
            "User-Agent" to agent,
        )
        // Records whether this REGISTER carries credentials, so `registered` can tell a rejected
        // answer from a first challenge.
        answered = asked != null
        asked?.let { a ->
            headers.add((if (proxied) "Proxy-Authorization" else "Authorization") to Digest.answer(a, l, "REGISTER", dest, ++askedCount, token(8)))
        }
        send(Message("REGISTER $dest SIP/2.0", headers))
        if (exp > 0) expect(ANSWER_MS)
    }

    private fun registered(m: Message) {
        // Only the reply to the newest REGISTER counts; the trailing space keeps CSeq 1 from
        // matching 12.
        if (!m.header("CSeq").startsWith("$registerSeq ")) return
        waitingFor?.invoke(); waitingFor = null
        val status = m.status

        // A provisional reply restarts the answer timer instead of ending the wait.
        if (status in 100..199) { expect(ANSWER_MS); return }

        if (status in 200..299) {
            heardAt = System.currentTimeMillis()     // the proxy answered: in service
            tries = 0
            set(LineState.Ready)
            renew?.invoke()
            // With `expires` 90 this renews after 54,000 ms.
            renew = world.later(expires * 600L) { register() }   // renew at 60%
            return
        }

        if (status == 401 || status == 407) {
            // Takes the proxy challenge when the WWW one is empty, to be answered in
            // Proxy-Authorization.
            val challenge = Message.parts(m.header("WWW-Authenticate").ifEmpty { m.header("Proxy-Authenticate") })
            val stale = asked != null && challenge["stale"].equals("true", ignoreCase = true)
            // A second challenge straight after a non-stale answer with a nonce means the
            // credentials were wrong, so the line refuses instead of looping.
            if (answered && !stale && asked?.get("nonce") != null && askedCount <= 1) { refuse(); return }
            // The nonce count restarts for the new challenge.
            asked = challenge
            proxied = status == 407
            askedCount = 0
            register()
            return
        }

        if (status == 403) { refuse(); return }
        lost("$status")
    }

    private fun refuse() {
        world.log("line refused")
        asked = null
        on.refused()
    }

    // ---- ingress ----

    internal fun receive(m: Message) {
        if (m.isRequest) {
            // Requests are matched to an existing call only by Call-ID.
            val dialog = calls.firstOrNull { it.callId == m.callId }

            when (m.method) {
                "INVITE" -> {
                    if (dialog != null) {
                        // A repeated INVITE for a known call is rejected, reusing its To tag when
                        // present.
                        reply(m, 488, "Not Acceptable Here",
                            tag = Message.tagOf(m.header("To")).ifEmpty { token(8) })
                        return
                    }
                    if (m.header("X-Callix-Call").isEmpty()) {
                        // Not a Callix call: turn it away instead of ringing the UI.
                        reply(m, 480, "Temporarily Unavailable", tag = token(8))
                        return
                    }
                    val c = Call(this, m)
                    calls.add(c)
                    reply(m, 100, "Trying")
                    on.ringing(c)
                }
                "ACK" -> dialog?.acked()
                "BYE" -> {
                    reply(m, if (dialog != null) 200 else 481,
                        if (dialog != null) "OK" else "Gone")
                    dialog?.saidGoodbye()
                }
                "CANCEL" -> { val t = dialog?.tag ?: token(8); reply(m, 200, "OK", tag = t); dialog?.cancelled() }
                "OPTIONS", "MESSAGE", "INFO", "NOTIFY", "UPDATE" -> {
                    val t = dialog?.tag ?: token(8); reply(m, 200, "OK", tag = t)
                }
                else -> reply(m, 405, "Method Not Allowed")
            }
            return
        }
        // Responses count only when they are to our REGISTER on its Call-ID; all other responses
        // are ignored.
        if (m.cseqMethod == "REGISTER" && m.callId == registerId) registered(m)
    }

    // ---- egress ----

    internal fun reply(
        to: Message, status: Int, words: String, tag: String = "", body: String = "",
        more: List<Pair<String, String>> = emptyList(),
    ) {
        // Copies Via, From, To, Call-ID and CSeq case-insensitively, plus Record-Route for INVITE.
        // The To tag is added only when one is given and none is present, so 100 Trying stays
        // untagged.
        val copied = to.headers.filter {
            it.first.lowercase(Locale.ROOT) in COPIED || (it.first.equals("Record-Route", true) && to.method == "INVITE")
        }.map { h ->
            val v = if (h.first.equals("To", true) && tag.isNotEmpty() && Message.tagOf(h.second).isEmpty())
                "${h.second};tag=$tag" else h.second
            h.first to v
        }
        send(Message("SIP/2.0 $status $words", copied + more + listOf("User-Agent" to agent), body))
    }

    internal fun send(m: Message): Boolean {
        val ws = wire
        // Without an open socket the message is dropped and false is returned.
        if (ws == null || !up) return false
        return ws.send(m.toString())
    }

    internal fun later(ms: Long, what: () -> Unit): () -> Unit = world.later(ms, what)
    internal fun log(what: String) = world.log(what)
    internal fun over(c: Call) { calls.remove(c) }

    internal fun viaAndBranch(): String = "SIP/2.0/WSS $host;branch=z9hG4bK${token(8)};rport"

    internal fun token(bytes: Int): String {
        // Byte count is `bytes / 2 + 2`, so `token(16)` is 10 random bytes, or 20 hex characters.
        val b = ByteArray(bytes / 2 + 2)
        random.nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }
}
