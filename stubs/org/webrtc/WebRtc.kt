/*
 * Stand-in for WebRTC (stream-webrtc-android), whose native libraries don't load on this machine:
 * a plain media engine with the classes Sound uses. It answers an SDP offer with an SDP answer,
 * gathers one host candidate on a UDP port of this machine, turns CONNECTED when the first packet
 * reaches that port, and reports the RTP that comes in as inbound-rtp stats. Nothing is played or
 * recorded.
 */
package org.webrtc

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom
import kotlin.math.abs

class MediaConstraints
class MediaStream
class DataChannel
class RtpReceiver
class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

open class MediaStreamTrack(val id: String) {
    var enabled = true
        private set
    fun setEnabled(on: Boolean): Boolean { enabled = on; return true }
    fun dispose() {}
}

class AudioSource { fun dispose() {} }
class AudioTrack(id: String) : MediaStreamTrack(id)

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(s: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(e: String)
    fun onSetFailure(e: String)
}

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)
class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)
fun interface RTCStatsCollectorCallback { fun onStatsDelivered(report: RTCStatsReport) }

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder(val context: Context) { fun createInitializationOptions() = InitializationOptions() }
        companion object { fun builder(context: Context) = Builder(context) }
    }

    class Builder {
        fun setAudioDeviceModule(module: org.webrtc.audio.JavaAudioDeviceModule) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * config is ignored here, so ICE servers and policies have no effect, unlike in the real
     * factory.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)

    companion object {
        // Does nothing here; the real initialize loads WebRTC's native library and must run before
        // any factory is built.
        fun initialize(options: InitializationOptions) {}
        fun builder() = Builder()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class TcpCandidatePolicy { ENABLED, DISABLED }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(u: String) = apply { username = u }
            fun setPassword(p: String) = apply { password = p }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object { fun builder(urls: List<String>) = Builder(urls) }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var bundlePolicy = BundlePolicy.BALANCED
        var rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE
        var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        var iceCandidatePoolSize = 0
    }

    interface Observer {
        fun onSignalingChange(s: SignalingState)
        fun onIceConnectionChange(s: IceConnectionState)
        fun onIceConnectionReceivingChange(b: Boolean)
        fun onIceGatheringChange(s: IceGatheringState)
        fun onIceCandidate(c: IceCandidate)
        fun onIceCandidatesRemoved(c: Array<IceCandidate>)
        fun onAddStream(s: MediaStream)
        fun onRemoveStream(s: MediaStream)
        fun onDataChannel(d: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(r: RtpReceiver, s: Array<MediaStream>)
        fun onConnectionChange(s: PeerConnectionState)
    }

    private var remote: SessionDescription? = null
    var localDescription: SessionDescription? = null
        private set
    private var state = PeerConnectionState.NEW
    private var socket: DatagramSocket? = null
    private var setAt = 0L
    // What came in, as the inbound-rtp stats count it.
    private var packets = 0L
    private var bytes = 0L
    private var lost = 0L
    private var jitter = 0.0
    private var level = 0.0
    private var lastSeq = -1
    private var lastArrival = 0L
    private var lastStamp = 0L

    fun connectionState() = state
    /**
     * The real addTrack gives an RtpSender and sends the track; here it gives an empty RtpReceiver
     * and nothing is sent.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) = RtpReceiver()

    /**
     * Answers at once on the caller's thread and never calls onSignalingChange, where the real one
     * reports back later from its own thread; an offer without an audio line fails only here.
     */
    fun setRemoteDescription(o: SdpObserver, s: SessionDescription) {
        if (!s.description.contains("m=audio")) return o.onSetFailure("no audio in the offer")
        remote = s
        o.onSetSuccess()
    }

    fun createAnswer(o: SdpObserver, c: MediaConstraints) {
        val offer = remote?.description ?: return o.onCreateFailure("no offer")
        val lines = offer.lines()
        val media = lines.first { it.startsWith("m=audio") }.split(' ')
        val payload = media.getOrElse(3) { "0" }
        val mid = lines.firstOrNull { it.startsWith("a=mid:") }?.substringAfter(':') ?: "0"
        val rtpmap = lines.filter { it.startsWith("a=rtpmap:$payload ") }
        val answer = (listOf("v=0", "o=- ${random.nextLong() and Long.MAX_VALUE} 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
            "a=group:BUNDLE $mid", "m=audio 9 UDP/TLS/RTP/SAVPF $payload", "c=IN IP4 0.0.0.0", "a=mid:$mid",
            "a=ice-ufrag:${hex(4)}", "a=ice-pwd:${hex(12)}",
            "a=fingerprint:sha-256 " + hex(32).chunked(2).joinToString(":").uppercase(),
            "a=setup:active", "a=sendrecv", "a=rtcp-mux") + rtpmap).joinToString("\r\n", postfix = "\r\n")
        o.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, answer))
    }

    fun setLocalDescription(o: SdpObserver, s: SessionDescription) {
        // Only one loopback host candidate is offered; the real engine gathers candidates on the
        // device's interfaces and through the ICE servers.
        val udp = DatagramSocket(0, InetAddress.getLoopbackAddress())
        socket = udp
        setAt = System.currentTimeMillis()
        val candidate = "candidate:1 1 udp 2122260223 127.0.0.1 ${udp.localPort} typ host"
        localDescription = SessionDescription(s.type, s.description + "a=$candidate\r\na=end-of-candidates\r\n")
        o.onSetSuccess()
        Thread({ listen(udp) }, "media").apply { isDaemon = true }.start()
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        observer.onIceCandidate(IceCandidate("0", 0, candidate))
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    private fun listen(udp: DatagramSocket) {
        val buffer = ByteArray(2048)
        udp.soTimeout = 30_000
        while (!udp.isClosed) {
            val p = DatagramPacket(buffer, buffer.size)
            try { udp.receive(p) } catch (e: java.net.SocketTimeoutException) {
                if (state != PeerConnectionState.CONNECTED) change(PeerConnectionState.FAILED)
                continue
            } catch (e: Exception) { return }
            if (p.length >= 12) heard(buffer, p.length)
            // Any datagram makes the connection CONNECTED here, with no ICE check or DTLS
            // handshake, unlike the real engine.
            if (state != PeerConnectionState.CONNECTED) change(PeerConnectionState.CONNECTED)
        }
    }

    // One RTP packet: sequence gaps count as lost, arrival spread against the RTP clock (8 kHz)
    // as jitter (RFC 3550), and the share of payload bytes that are not silence as the level.
    @Synchronized private fun heard(b: ByteArray, length: Int) {
        val seq = ((b[2].toInt() and 0xff) shl 8) or (b[3].toInt() and 0xff)
        val stamp = ((b[4].toLong() and 0xff) shl 24) or ((b[5].toLong() and 0xff) shl 16) or
            ((b[6].toLong() and 0xff) shl 8) or (b[7].toLong() and 0xff)
        val now = System.nanoTime()
        if (lastSeq >= 0) {
            val gap = (seq - lastSeq + 65536) % 65536
            if (gap in 2..1000) lost += gap - 1
            val d = (now - lastArrival) / 1e9 - (stamp - lastStamp) / 8000.0
            jitter += (abs(d) - jitter) / 16
        }
        lastSeq = seq; lastArrival = now; lastStamp = stamp
        packets++
        bytes += length - 12
        level = (12 until length).count { b[it].toInt() and 0x7f != 0x7f }.toDouble() / maxOf(1, length - 12)
    }

    private fun change(s: PeerConnectionState) {
        state = s
        observer.onConnectionChange(s)
    }

    /**
     * The report holds just these two entries with fixed ids; the real one carries many more.
     */
    @Synchronized fun getStats(callback: RTCStatsCollectorCallback) {
        val us = System.currentTimeMillis() * 1000.0
        val checks = if (setAt == 0L) 0L else (System.currentTimeMillis() - setAt) / 100
        val inbound = RTCStats(us, "inbound-rtp", "IT01A", mapOf("kind" to "audio", "packetsReceived" to packets,
            "bytesReceived" to bytes, "packetsLost" to lost, "jitter" to jitter, "audioLevel" to level))
        val pair = RTCStats(us, "candidate-pair", "CP01", mapOf("requestsSent" to checks,
            "responsesReceived" to if (packets > 0) 1L else 0L))
        callback.onStatsDelivered(RTCStatsReport(us, mapOf(inbound.id to inbound, pair.id to pair)))
    }

    fun dispose() {
        socket?.close()
        state = PeerConnectionState.CLOSED
    }

    private companion object {
        val random = SecureRandom()
        fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }
}
