/*
 * Stand-in for the call-center server, which is outside code that can't be had: a small working
 * replacement on this machine. It serves the REST calls the app makes (tickets, the device's
 * registration and sign-in with its key, the agent's state, the wake-up test, and a call's hold,
 * hang-up and no-sound), a page at the web address, and a SIP registrar over a WebSocket at /sip
 * that challenges REGISTER with a digest and sends calls to the registered line: an INVITE with the
 * X-Callix headers and an SDP offer, ACK for the answer, RTP sound to the answer's candidate on
 * this machine, BYE and CANCEL. A call ended because its sound was lost rings again.
 */
package center

import com.google.firebase.messaging.FirebaseMessaging
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.OffsetDateTime
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class CallCenter(private val port: Int) {
    private val server = MockWebServer()
    private val random = SecureRandom()
    private val realm = "valmevik"
    private val password = token(8)
    private val nonces = mutableSetOf<String>()
    private val challenges = ConcurrentHashMap<String, String>()
    /** Each device's push token and public key, as PUT /agent/app gave them. */
    private val devices = ConcurrentHashMap<String, JSONObject>()
    private var line: WebSocket? = null
    private val waiting = mutableListOf<Ring>()
    private val calls = ConcurrentHashMap<String, Live>()

    /** The agent's state, as /agent/home tells it. */
    @Volatile var state = "ready"
    /** What the app told the server, one line a call, for a run to read. */
    val heard: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val web get() = "http://localhost:$port"

    /** One call to ring on the line. */
    class Ring(val id: String, val caller: String = "A caller", val campaign: String = "Sales",
               val auto: Boolean = false, val check: Boolean = false, val warn: String = "", val rang: String = "")

    private class Live(val ring: Ring, val callId: String, val tag: String, var theirTag: String = "",
                       var contact: String = "", var sound: Thread? = null, var up: Boolean = false)

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("localhost"), port)
        log("listening at $web")
    }

    fun close() {
        calls.values.forEach { it.sound?.interrupt() }
        runCatching { server.close() }
    }

    private fun log(what: String) = println("center: $what")
    private fun token(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun json(code: Int, body: JSONObject) =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body.toString()).build()

    private fun error(code: Int, what: String, message: String = "") =
        json(code, JSONObject().put("error", JSONObject().put("code", what).put("message", message)))

    private fun answer(r: RecordedRequest): MockResponse {
        val path = r.url.encodedPath
        val body = runCatching { JSONObject(r.body?.utf8().orEmpty()) }.getOrDefault(JSONObject())
        heard.add("${r.method} $path $body")
        log("${r.method} $path")
        val call = Regex("^/calls/([^/]+)/(hold|hang-up|no-sound)$").find(path)
        return when {
            path == "/sip" -> MockResponse.Builder().addHeader("Sec-WebSocket-Protocol", "sip").webSocketUpgrade(Registrar()).build()
            r.method == "GET" && path == "/" -> MockResponse.Builder().addHeader("Content-Type", "text/html").body(PAGE).build()
            r.method == "POST" && path == "/agent/phone" -> json(200, ticket())
            r.method == "PUT" && path == "/agent/app" -> {
                devices[body.optString("device")] = body
                json(200, JSONObject().put("push", body.optString("push_token").isNotEmpty()))
            }
            r.method == "GET" && path == "/agent/home" ->
                json(200, JSONObject().put("agent", JSONObject().put("id", "agent-1").put("name", "Agent").put("state", state)))
            r.method == "POST" && path == "/agent/state" -> { state = body.optString("state"); json(200, JSONObject().put("state", state)) }
            r.method == "POST" && path == "/agent/app/try" -> wakeUpTest(body)
            r.method == "POST" && path == "/agent/sound-check" ->
                if (calls.values.any { it.ring.check && it.up }) json(200, JSONObject()) else error(409, "no_phone", "No test call is up yet.")
            r.method == "POST" && path == "/app/challenge" -> {
                val c = token(16)
                challenges[body.optString("device")] = c
                json(200, JSONObject().put("challenge", c))
            }
            r.method == "POST" && path == "/app/sign-in" -> signIn(body)
            r.method == "POST" && call != null -> {
                val (id, what) = call.destructured
                if (what == "hang-up") calls.values.filter { it.ring.id == id }.forEach { bye(it) }
                json(200, JSONObject().put("id", id))
            }
            else -> error(404, "not_found")
        }
    }

    private fun ticket() = JSONObject()
        .put("uri", "sip:agent@localhost").put("ws_url", "/sip")
        .put("username", "agent").put("password", password).put("realm", realm)
        .put("expires_at", OffsetDateTime.now().plusHours(12).toString())
        .put("ice_servers", JSONArray())

    /** Checks the device key's signature of the challenge it was given, over the text Key signs. */
    private fun signIn(body: JSONObject): MockResponse {
        val device = body.optString("device")
        val key = devices[device]?.optString("public_key").orEmpty()
        val challenge = challenges.remove(device)
        if (key.isEmpty() || challenge == null || challenge != body.optString("challenge")) return error(401, "no_challenge")
        val good = runCatching {
            val public = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(public)
                update("valmevik-app-sign-in\nlocalhost\n$device\n$challenge".toByteArray())
                verify(Base64.getDecoder().decode(body.optString("signature")))
            }
        }.getOrDefault(false)
        return if (good) MockResponse.Builder().code(200).addHeader("Set-Cookie", "session=${token(16)}; Path=/")
            .body("{}").build() else error(401, "bad_signature")
    }

    /** Pushes the device after after_s seconds, then rings it with a test call once it registers. */
    private fun wakeUpTest(body: JSONObject): MockResponse {
        val push = devices[body.optString("device")]?.optString("push_token").orEmpty()
        if (push.isEmpty()) return error(400, "cant_wake", "This phone has no push yet.")
        val id = "try-" + token(4)
        Thread {
            Thread.sleep(body.optLong("after_s", 15) * 1000)
            synchronized(waiting) { waiting.add(Ring(id, check = true)) }
            log("push $id: ${FirebaseMessaging.push(push, mapOf("id" to id))}")
        }.apply { isDaemon = true }.start()
        return json(200, JSONObject().put("id", id))
    }

    /** Rings the registered line now, or as soon as one registers. */
    fun ring(r: Ring) {
        synchronized(waiting) { waiting.add(r) }
        line?.let { send(it) }
    }

    /** The far end hangs up the call with this id. */
    fun hangUp(id: String) = calls.values.filter { it.ring.id == id }.forEach { bye(it) }

    /** The far end gives up before the call is answered. */
    fun cancel(id: String) = calls.values.filter { it.ring.id == id && !it.up }.forEach { c ->
        line?.send(request("CANCEL", c, 1))
    }

    private fun send(ws: WebSocket) {
        val all = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
        all.forEach { invite(ws, it) }
    }

    private fun invite(ws: WebSocket, r: Ring) {
        val c = Live(r, token(10), token(4))
        calls[c.callId] = c
        val sdp = listOf("v=0", "o=- ${random.nextInt(1 shl 30)} 1 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 0", "c=IN IP4 127.0.0.1", "a=mid:0", "a=ice-ufrag:${token(4)}",
            "a=ice-pwd:${token(12)}", "a=setup:actpass", "a=rtpmap:0 PCMU/8000", "a=sendrecv", "a=rtcp-mux")
            .joinToString("\r\n", postfix = "\r\n")
        val extra = listOf("X-Callix-Call" to r.id, "X-Callix-Campaign" to r.campaign, "X-Callix-Auto" to "${r.auto}",
            "X-Callix-Check" to "${r.check}", "X-Callix-Warn" to r.warn, "X-Callix-Rang" to r.rang,
            "Content-Type" to "application/sdp")
        log("INVITE ${r.id}")
        ws.send(request("INVITE", c, 1, extra, sdp))
    }

    private fun request(method: String, c: Live, seq: Int, extra: List<Pair<String, String>> = emptyList(), body: String = ""): String {
        // Every request gets a new Via branch, CANCEL included. SIP has a CANCEL carry the same
        // branch as the INVITE it cancels, so a stricter far end could not match it to that
        // INVITE.
        val head = listOf("Via" to "SIP/2.0/WSS center.invalid;branch=z9hG4bK${token(6)}", "Max-Forwards" to "70",
            "From" to "\"${c.ring.caller.replace("\"", "\\\"")}\" <sip:caller@localhost>;tag=${c.tag}",
            "To" to "<sip:agent@localhost>" + if (c.theirTag.isNotEmpty()) ";tag=${c.theirTag}" else "",
            "Call-ID" to c.callId, "CSeq" to "$seq $method", "Contact" to "<sip:center@localhost;transport=ws>") + extra
        val target = c.contact.ifEmpty { "sip:agent@localhost" }
        return "$method $target SIP/2.0\r\n" + head.joinToString("") { "${it.first}: ${it.second}\r\n" } +
            "Content-Length: ${body.toByteArray().size}\r\n\r\n$body"
    }

    private fun bye(c: Live) {
        // A call not yet answered is dropped here without any message to the line, where a SIP
        // caller would send CANCEL. A hang-up of a ringing call therefore sends nothing to the
        // app.
        if (calls.remove(c.callId) == null) return
        c.sound?.interrupt()
        if (c.up) line?.send(request("BYE", c, 2))
    }

    private fun reply(ws: WebSocket, m: Sip, status: Int, words: String, extra: List<Pair<String, String>> = emptyList()) {
        // Replies never add a To tag. SIP has the server add one to a final response whose request
        // had none, such as the 401 and the 200 to REGISTER.
        val copied = m.headers.filter { it.first.lowercase() in setOf("via", "from", "to", "call-id", "cseq") }
        ws.send("SIP/2.0 $status $words\r\n" + (copied + extra).joinToString("") { "${it.first}: ${it.second}\r\n" } +
            "Content-Length: 0\r\n\r\n")
    }

    /** One SIP message, read plainly: its first line, its headers in order, and its body. */
    private class Sip(val start: String, val headers: List<Pair<String, String>>, val body: String) {
        fun header(name: String) = headers.firstOrNull { it.first.equals(name, true) }?.second.orEmpty()
        val status get() = if (start.startsWith("SIP/2.0 ")) start.substring(8, 11).toInt() else 0
        fun param(header: String, name: String) =
            Regex("""$name="?([^",;]*)"?""").find(header(header))?.groupValues?.get(1).orEmpty()
    }

    private fun parse(text: String): Sip {
        val head = text.substringBefore("\r\n\r\n").split("\r\n")
        return Sip(head[0], head.drop(1).map { it.substringBefore(':').trim() to it.substringAfter(':').trim() },
            text.substringAfter("\r\n\r\n", ""))
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private inner class Registrar : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = log("line connected")
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(ws: WebSocket) {
            if (line === ws) line = null
            log("line gone")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = parse(text)
            val c = calls[m.header("Call-ID")]
            when {
                m.start.startsWith("REGISTER") -> register(webSocket, m)
                m.start.startsWith("BYE") -> {
                    reply(webSocket, m, 200, "OK")
                    if (c != null && calls.remove(c.callId) != null) {
                        c.sound?.interrupt()
                        log("BYE ${c.ring.id} ${m.header("Reason")}")
                        // Ended because the sound was lost: ring again, with the same call.
                        if (m.header("Reason").contains("sound lost")) ring(c.ring)
                    }
                }
                m.status > 0 && c != null && m.header("CSeq").endsWith("INVITE") -> answered(webSocket, m, c)
                // Any other request, whatever its method, gets 200 OK here, where a SIP server
                // answers methods it does not handle with an error such as 405.
                m.status == 0 -> reply(webSocket, m, 200, "OK")
            }
        }

        private fun register(ws: WebSocket, m: Sip) {
            val auth = m.header("Authorization")
            val nonce = m.param("Authorization", "nonce")
            val uri = m.param("Authorization", "uri")
            val first = md5("agent:$realm:$password")
            val expected = md5("$first:$nonce:${m.param("Authorization", "nc")}:${m.param("Authorization", "cnonce")}:auth:" +
                md5("REGISTER:$uri"))
            // Nonces never expire and are never removed, so any nonce this stub issued stays good
            // and stale=true is never sent. The username and realm in the Authorization are not
            // read: the hash is rebuilt with agent and this stub's own realm.
            if (auth.isEmpty() || nonce !in nonces || m.param("Authorization", "response") != expected) {
                val fresh = token(8)
                nonces.add(fresh)
                log(if (auth.isEmpty()) "REGISTER: challenged" else "REGISTER: refused")
                return reply(ws, m, 401, "Unauthorized", listOf("WWW-Authenticate" to
                    "Digest realm=\"$realm\", nonce=\"$fresh\", qop=\"auth\", opaque=\"${token(4)}\", algorithm=MD5"))
            }
            val expires = m.header("Expires").toIntOrNull() ?: 3600
            reply(ws, m, 200, "OK", listOf("Contact" to "${m.header("Contact")};expires=$expires", "Expires" to "$expires"))
            if (expires == 0) { if (line === ws) line = null; log("unregistered"); return }
            line = ws
            log("registered")
            send(ws)
        }

        private fun answered(ws: WebSocket, m: Sip, c: Live) {
            val status = m.status
            log("${c.ring.id}: $status")
            if (status < 200) return
            c.theirTag = m.param("To", "tag")
            if (status >= 300) calls.remove(c.callId)
            else c.contact = m.header("Contact").substringAfter('<').substringBefore('>')
            ws.send(request("ACK", c, 1))
            // A final refusal, or the answer sent again before our ACK reached it.
            if (status >= 300 || c.up) return
            c.up = true
            val candidate = Regex("""candidate:\S+ 1 udp \d+ (127\.0\.0\.1) (\d+) typ""").find(m.body)
            if (candidate != null) c.sound = speak(candidate.groupValues[2].toInt())
        }
    }

    /** Sends RTP (PCMU, 20 ms a packet) to the answer's candidate on this machine until stopped. */
    private fun speak(port: Int) = Thread {
        DatagramSocket().use { udp ->
            var seq = 0
            var stamp = 0L
            val to = InetAddress.getLoopbackAddress()
            try {
                while (!Thread.currentThread().isInterrupted) {
                    val packet = ByteArray(172)
                    packet[0] = 0x80.toByte()
                    packet[2] = (seq shr 8).toByte(); packet[3] = seq.toByte()
                    for (i in 0..3) packet[4 + i] = (stamp shr (24 - 8 * i)).toByte()
                    for (i in 12 until 172) packet[i] = (0x40 + (i % 16)).toByte()
                    udp.send(DatagramPacket(packet, packet.size, to, port))
                    seq = (seq + 1) and 0xffff; stamp += 160
                    Thread.sleep(20)
                }
            } catch (_: InterruptedException) {}
        }
    }.apply { isDaemon = true; start() }

    companion object {
        private const val PAGE = """<!doctype html>
<html><head><meta name="viewport" content="width=device-width"><title>ValmeVik</title></head>
<body><h1>Calls</h1><p id="line">Connecting</p>
<script>
if (window.valmevik) {
  valmevik.onmessage = function (e) { document.getElementById('line').textContent = JSON.parse(e.data).phone.line; };
  valmevik.postMessage(JSON.stringify({do: 'hello'}));
}
</script></body></html>"""
    }
}
