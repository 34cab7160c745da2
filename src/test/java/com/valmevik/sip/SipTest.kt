/*
 * Tests the SIP layer against hand-written messages: MessageTest reads requests, replies and
 * digest challenges, DigestTest checks digest answers, and LineTest drives a Line through
 * registration and calls. Fed serves as both the world and the line's listener. It captures every
 * message the line sends, parsed back into a Message, records states, rung calls and refusals, and
 * lets a test feed text to the line as if it came over the wire. A Line must be started and its
 * wire opened before anything is fed, because Fed.on is set only when the line opens the wire.
 */
package com.valmevik.sip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageTest {
    @Test fun readsARequestAReplyAndAChallenge() {
        // The display name's escaped quotes come back unescaped from nameOf, header finds From
        // though asked for from, and everything after the blank line is the body.
        val invite = Message.parse("INVITE sip:a@b SIP/2.0\r\nFrom: \"Ann \\\"A\\\" Lee\" <sip:c@d>;tag=9\r\nCSeq: 1 INVITE\r\n\r\nv=0")!!
        assertTrue(invite.isRequest)
        assertEquals("INVITE", invite.method)
        assertEquals("Ann \"A\" Lee", Message.nameOf(invite.header("from")))
        assertEquals("v=0", invite.body)

        // A reply's method comes from its CSeq, here 2 REGISTER, because its first line holds only
        // the status.
        val reply = Message.parse("SIP/2.0 401 Unauthorized\r\nCSeq: 2 REGISTER\r\n\r\n")!!
        assertFalse(reply.isRequest)
        assertEquals(401, reply.status)
        assertEquals("REGISTER", reply.method)

        // parts drops the Digest scheme and strips the quotes from quoted values. It keeps commas
        // inside them, so qop stays auth,auth-int, and leaves unquoted values such as FALSE as
        // written.
        val asked = Message.parts("Digest realm=\"x y\", nonce=\"n1\", qop=\"auth,auth-int\", stale=FALSE, algorithm=MD5")
        assertEquals(mapOf("realm" to "x y", "nonce" to "n1", "qop" to "auth,auth-int", "stale" to "FALSE", "algorithm" to "MD5"), asked)
        // A first line that is neither a request line nor a SIP/2.0 status line gives null rather
        // than a Message.
        assertEquals(null, Message.parse("hello\r\n\r\n"))
    }
}

class DigestTest {
    @Test fun matchesTheRfc2617Example() {
        val asked = Message.parts("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", " +
            "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"")
        // The Login's realm, other, is not what the answer carries: the realm comes from the
        // challenge, as the realm assertion shows. The count 1 is written as eight hex digits,
        // 00000001, and opaque is echoed unchanged.
        val a = Digest.answer(asked, Login("sip:Mufasa@host", "ws://x", "Mufasa", "Circle Of Life", "other"),
            "GET", "/dir/index.html", 1, "0a4f113b")
        val got = Message.parts(a)
        assertEquals("6629fae49393a05397450978507c4ef1", got["response"])
        assertEquals("00000001", got["nc"])
        assertEquals("5ccc069c403ebaf9f0171e9517f40e41", got["opaque"])
        assertEquals("testrealm@host.com", got["realm"])
    }

    @Test fun withoutQopUsesTheOlderForm() {
        // With no qop in the challenge, the answer leaves qop out, and response is still an MD5 in
        // hex: 16 bytes, 32 characters.
        val a = Digest.answer(mapOf("realm" to "r", "nonce" to "n"), Login("u", "w", "u", "p", "r"), "REGISTER", "sip:h", 1, "c")
        assertFalse(a.contains("qop"))
        assertEquals(32, Message.parts(a)["response"]!!.length)
    }
}

/** A World whose wire is fed by the test, and whose timers run when the test says. */
class Fed : World, LineEvents {
    val sent = mutableListOf<Message>()
    /**
     * later records each (delay, action) pair and returns a canceller that removes that pair.
     * Nothing in these tests runs the timers, so no retry or expiry fires during them.
     */
    val timers = mutableListOf<Pair<Long, () -> Unit>>()
    val states = mutableListOf<LineState>()
    val rung = mutableListOf<Call>()
    var refusals = 0
    /**
     * Set only by open, so feed or answer called before the line opens its wire fails with
     * UninitializedPropertyAccessException.
     */
    lateinit var on: WireEvents

    override fun open(url: String, on: WireEvents): Wire {
        this.on = on
        return object : Wire {
            override fun close() {}
            /**
             * Every outgoing text is parsed back into a Message, and !! fails the test at once if
             * the line sends something Message.parse rejects. The send always reports success.
             */
            override fun send(text: String): Boolean { sent.add(Message.parse(text)!!); return true }
        }
    }
    override fun later(ms: Long, what: () -> Unit): () -> Unit {
        val t = ms to what
        timers.add(t)
        return { timers.remove(t) }
    }
    override fun log(what: String) {}
    override fun line(state: LineState) { states.add(state) }
    override fun ringing(call: Call) { rung.add(call) }
    override fun refused() { refusals++ }

    /**
     * Tests write SIP with plain newlines; feed turns each one into CRLF before handing the text
     * to the line.
     */
    fun feed(text: String) = on.message(text.replace("\n", "\r\n"))
    /**
     * Echoes the request's CSeq and Call-ID so the line can match the reply. The reason phrase is
     * always X, and any header given in more goes before the blank line that ends the head.
     * answer(register, 401, "WWW-Authenticate: ...") becomes the 401 status line, CSeq, Call-ID,
     * that header and an empty body.
     */
    fun answer(to: Message, status: Int, more: String = "") =
        feed("SIP/2.0 $status X\nCSeq: ${to.header("CSeq")}\nCall-ID: ${to.callId}\n" + (if (more.isEmpty()) "" else "$more\n") + "\n")
}

class LineTest {
    private val fed = Fed()
    /**
     * Fed is passed as both the World and the LineEvents, so it sees the wire and the line's
     * reports alike.
     */
    private val line = Line(fed, fed, "uuid")
    private val login = Login("sip:agent@example.test", "wss://example.test/sip", "agent", "secret", "r")

    private fun ready() {
        line.start(login)
        fed.on.opened()
        // A qop=auth challenge; the retry must carry that nonce in its Authorization before the
        // 200 makes the line ready.
        fed.answer(fed.sent.last(), 401, "WWW-Authenticate: Digest realm=\"r\", nonce=\"n\", qop=\"auth\"")
        assertTrue(fed.sent.last().header("Authorization").contains("nonce=\"n\""))
        fed.answer(fed.sent.last(), 200)
    }

    @Test fun registersAgainstAChallenge() {
        ready()
        assertEquals(listOf(LineState.Connecting, LineState.Ready), fed.states)
        // Two REGISTERs: the first without credentials, the second answering the 401.
        assertEquals(2, fed.sent.count { it.method == "REGISTER" })
    }

    @Test fun refusesWhenTheAnswerIsChallengedAgainUnlessStale() {
        line.start(login)
        fed.on.opened()
        fed.answer(fed.sent.last(), 401, "WWW-Authenticate: Digest realm=\"r\", nonce=\"n\"")
        // A 407 with stale=true on an answered request is not a refusal: the line answers again,
        // now with Proxy-Authorization and the new nonce.
        fed.answer(fed.sent.last(), 407, "Proxy-Authenticate: Digest realm=\"r\", nonce=\"m\", stale=true")
        assertEquals(0, fed.refusals)
        assertTrue(fed.sent.last().header("Proxy-Authorization").contains("nonce=\"m\""))
        // A second challenge without stale, after an answered one, counts as exactly one refusal.
        fed.answer(fed.sent.last(), 401, "WWW-Authenticate: Digest realm=\"r\", nonce=\"o\"")
        assertEquals(1, fed.refusals)
    }

    /**
     * more goes just before the blank line that starts the body. A non-empty more must end with
     * its own newline, or v=0 is read as a header.
     */
    private fun invite(id: String = "c1", more: String = "") = fed.feed(
        "INVITE sip:u@h SIP/2.0\nVia: SIP/2.0/WSS x;branch=z9hG4bK1\nFrom: \"Ann\" <sip:a@h>;tag=f\nTo: <sip:u@h>\n" +
            "Call-ID: $id\nCSeq: 1 INVITE\nContact: <sip:far@h>\nX-Callix-Call: 42\nX-Callix-Campaign: Sales\n$more\nv=0")

    @Test fun aCallRingsIsAnsweredAcknowledgedAndHungUp() {
        ready()
        invite()
        val call = fed.rung.single()
        val ended = mutableListOf<Boolean>()
        var connected = false
        call.events = object : CallEvents {
            override fun connected() { connected = true }
            override fun ended(theirs: Boolean) { ended.add(theirs) }
        }
        assertEquals("Ann", call.caller)
        assertEquals("Sales", call.campaign)
        call.ring()
        // ring sends 180; answer then sends 200 carrying the SDP it was given as the body.
        assertEquals(180, fed.sent.last().status)
        call.answer("v=0 ours")
        assertEquals(200, fed.sent.last().status)
        assertEquals("v=0 ours", fed.sent.last().body)
        assertFalse(call.hangUp())          // not before the ACK
        // hangUp was asked for before the ACK, and the ACK sets it off. A BYE goes out at once,
        // connected is never reported, and ended comes once with false, meaning ours.
        fed.feed("ACK sip:u@h SIP/2.0\nCall-ID: c1\nCSeq: 1 ACK\n\n")
        assertFalse(connected)
        val bye = fed.sent.last()
        assertEquals("BYE", bye.method)
        // The BYE targets the Contact from the INVITE and carries the call's own tag in From, as
        // the local side of the dialog.
        assertEquals("sip:far@h", bye.start.split(' ')[1])
        assertEquals(call.tag, Message.tagOf(bye.header("From")))
        assertEquals(listOf(false), ended)
        // Once the call has ended, a new INVITE with another Call-ID rings again.
        invite("c2")
        assertEquals(2, fed.rung.size)
    }

    @Test fun theFarEndEndsOrCancels() {
        ready()
        invite()
        val ended = mutableListOf<Boolean>()
        fed.rung[0].events = object : CallEvents {
            override fun connected() {}
            override fun ended(theirs: Boolean) { ended.add(theirs) }
        }
        // A repeat of c1's INVITE while that call rings is refused with 488.
        invite()                                   // the same INVITE again
        assertEquals(488, fed.sent.last().status)
        fed.feed("CANCEL sip:u@h SIP/2.0\nCall-ID: c1\nCSeq: 1 CANCEL\n\n")
        // CANCEL gets 200, then the INVITE is closed with 487, and the call ends as theirs.
        assertEquals(listOf(200, 487), fed.sent.takeLast(2).map { it.status })
        assertEquals(listOf(true), ended)
        // An INVITE without the X-Callix headers is refused with 480.
        fed.feed("INVITE sip:u@h SIP/2.0\nCall-ID: c3\nCSeq: 1 INVITE\n\n")   // not a Callix call
        assertEquals(480, fed.sent.last().status)
    }
}
