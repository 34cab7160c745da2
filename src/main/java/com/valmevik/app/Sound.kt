/*
 * Builds a peer connection from the remote offer as soon as it is made, creates the answer, and
 * sets it as the local description only once answer has supplied a callback. Candidates the
 * connection finds decide when the finished description is handed to that callback. From then on a
 * one-second stats loop feeds Quality and a check for connectivity requests that get no responses.
 * Connection changes and stats both go through weigh, which reports only changes between up and
 * down. Every step, delay and event checks closed first, so nothing runs or is told after close.
 */
package com.valmevik.app

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

// The sound of a call: answers the other phone's offer over WebRTC and reports how the sound is doing.
// All the work runs on one worker thread; events are told on the main thread.
class Sound(context: Context, private val offer: String, private val ice: List<Ticket.Ice>, private val on: SoundEvents) {
    private val context = context.applicationContext
    private val quality = Quality()
    /**
     * Set by close on the caller's thread and read by the worker and by posts on the main thread,
     * hence volatile.
     */
    @Volatile private var closed = false
    private var set = false            // our local description has been set
    private var said = false           // our description has been handed to then
    /**
     * 0 means no candidate yet, 1 means only host ones, and 2 means at least one that is not a
     * host. found keeps the maximum, so a later host candidate never lowers it.
     */
    private var found = 0              // what kind of address we've found for ourselves, so far
    private var gone = false           // the connection has failed
    /**
     * 0 means the description has not been handed over yet, so changed and watchForSound also use
     * it as a flag.
     */
    private var saidAt = 0L            // when our description was handed over
    private var everConnected = false  // the sound has actually come up
    private var silent = false         // nothing is coming over it
    private var up = false             // we've reported the sound as up
    private var quiet = false          // we're not talking, just listening
    /**
     * The request count at the first stats read after the handover, or -1 before that read, so
     * that only requests sent since then are counted.
     */
    private var asksBefore = -1L
    private var keptOutTold = false
    private var pc: PeerConnection? = null
    private var source: AudioSource? = null
    private var mic: AudioTrack? = null
    private var then: ((String) -> Unit)? = null
    var ours: SessionDescription? = null

    // Muting turns off only our microphone; we keep hearing the other side.
    var muted: Boolean = false
        set(value) {
            field = value
            // Goes through run, so the change takes its turn on the worker after open; if the
            // track does not exist yet, open reads quiet when it enables it.
            run { quiet = value; mic?.setEnabled(!value) }
        }

    // The factory is made once and shared; warm makes it ahead of the first call.
    companion object {
        /**
         * Before keptOut is told, both limits must be passed (seconds since the handover and new
         * requests since the baseline) with no response received.
         */
        private const val KEPT_OUT_AFTER = 6
        private const val KEPT_OUT_ASKS = 40
        private var made: PeerConnectionFactory? = null
        /**
         * One thread, so queued steps never overlap; made is only touched from tasks on this
         * thread (warm, and open via init).
         */
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "sound") }
        /**
         * A failure is only logged; made stays null, so open tries to build the factory again.
         */
        fun warm(context: Context) { worker.execute { runCatching { factory(context) }.onFailure { note("sound: $it") } } }

        private fun factory(context: Context): PeerConnectionFactory = made ?: run {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
            )
            val mic = JavaAudioDeviceModule.builder(context.applicationContext)
                .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                    override fun onWebRtcAudioRecordInitError(e: String) { note("microphone: $e") }
                    override fun onWebRtcAudioRecordStartError(c: JavaAudioDeviceModule.AudioRecordStartErrorCode, e: String) { note("microphone: $e") }
                    override fun onWebRtcAudioRecordError(e: String) { note("microphone: $e") }
                })
                .setAudioTrackErrorCallback(object : JavaAudioDeviceModule.AudioTrackErrorCallback {
                    override fun onWebRtcAudioTrackInitError(e: String) { note("speaker: $e") }
                    override fun onWebRtcAudioTrackStartError(c: JavaAudioDeviceModule.AudioTrackStartErrorCode, e: String) { note("speaker: $e") }
                    override fun onWebRtcAudioTrackError(e: String) { note("speaker: $e") }
                })
                .createAudioDeviceModule()
            PeerConnectionFactory.builder().setAudioDeviceModule(mic).createPeerConnectionFactory().also {
                // The local handle to the audio module is released once the factory has been built
                // with it; the built factory is kept in made for reuse.
                mic.release()
                made = it
            }
        }
    }

    /**
     * open runs on the worker straight away; answer can be called before or after the answer
     * exists, because begin waits for both.
     */
    init { run { open() } }

    // We say yes to the call; then gets our description once it is ready.
    fun answer(then: (String) -> Unit) = run { this.then = then; begin() }

    // Frees the connection, the microphone and its source on the worker; anything still queued is dropped.
    fun close() { closed = true
        // closed is set before this is queued, so steps already waiting skip their work and this
        // disposal runs after them.
        worker.execute { pc?.dispose(); mic?.dispose(); source?.dispose(); pc = null; mic = null; source = null }
    }

    private fun run(what: () -> Unit) {
        // Any exception in a step is logged and reported as soundFailed, unless close has happened
        // by the time the post runs.
        worker.execute { try { if (!closed) what() } catch (e: Exception) { note("sound: $e"); tell { it.soundFailed("$e") } } }
    }
    /**
     * The wait happens on the main thread and the work then goes to the worker; closed is checked
     * both before and inside run.
     */
    private fun later(ms: Long, what: () -> Unit) { main.postDelayed({ if (!closed) run(what) }, ms) }
    private fun tell(what: (SoundEvents) -> Unit) { main.post { if (!closed) what(on) } }

    private fun open() {
        val f = factory(context)
        // Each Ticket.Ice becomes one ICE server with its urls, username and credential.
        val cfg = PeerConnection.RTCConfiguration(ice.map { PeerConnection.IceServer.builder(it.urls).setUsername(it.username).setPassword(it.credential).createIceServer() })
        // Everything goes over one bundled, RTCP-multiplexed transport, and only over UDP.
        cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        cfg.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        cfg.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
        // Candidates are gathered once, not kept looking for.
        cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        // A pool of one lets candidate gathering start before the local description is set.
        cfg.iceCandidatePoolSize = 1
        // A null connection throws here; run catches it and reports soundFailed.
        val p = f.createPeerConnection(cfg, Watch()) ?: error("no connection")
        pc = p
        source = f.createAudioSource(MediaConstraints())
        val audio = f.createAudioTrack("mic", source)
        // The track starts enabled or disabled according to quiet, so a mute set before open still
        // holds.
        mic = audio; audio.setEnabled(!quiet); p.addTrack(audio, listOf("call"))
        // The order is fixed: the remote offer is set first, then the answer is created and stored
        // in ours. The answer step's empty next never runs, because this observer only ever sees a
        // create.
        p.setRemoteDescription(Done("offer") {
            p.createAnswer(object : Done("answer", {}) { override fun onCreateSuccess(s: SessionDescription) { this@Sound.run { ours = s; begin() } } }, MediaConstraints())
        }, SessionDescription(SessionDescription.Type.OFFER, offer))
    }

    // Once we have both our answer and someone to hand it to, we set it as our local description.
    internal fun begin() {
        val o = ours
        // set stops the description from being set twice when both callers get here.
        if (set || o == null || then == null) return
        set = true
        // After 1.5 s say is tried as a fallback, but it still needs at least one candidate to
        // have been found.
        pc?.setLocalDescription(Done("ours") { later(1500) { say() } }, o)
    }

    // A candidate that isn't a host one lets us hand our description over at once; with only
    // host ones, we wait a little for better ones.
    private fun found(sdp: String) {
        // For example, a host candidate gives 1, and say is tried 400 ms later; a server-reflexive
        // one arriving after it gives 2 and hands over at once. Calls made before set return early
        // in say, and the 1.5 s timer picks them up.
        found = maxOf(found, if (sdp.contains(" typ host")) 1 else 2)
        if (found == 2) say() else later(400) { say() }
    }

    private fun say() {
        val then = then
        // Several callers get here (found, both timers, and the end of gathering), and said lets
        // only the first one through.
        if (said || !set || found == 0 || then == null) return
        // Reads the connection's current local description rather than ours, so it carries the
        // candidates gathered so far.
        val me = pc?.localDescription?.description ?: return
        said = true; saidAt = System.currentTimeMillis(); main.post { if (!closed) then(me) }
        look()
    }

    private fun changed(s: PeerConnection.PeerConnectionState) {
        note("sound $s")
        when (s) {
            // Clears an earlier failure; weigh still holds the sound down while the stats show
            // silence.
            PeerConnection.PeerConnectionState.CONNECTED -> { everConnected = true; gone = false; main.post { Steps.mark("sound") }; weigh("") }
            PeerConnection.PeerConnectionState.FAILED -> {
                gone = true
                // Never connected after we had handed our description over: the other side never got through.
                if (!everConnected && saidAt > 0 && !keptOutTold) { keptOutTold = true; tell { it.keptOut() } }
                // Once reported up, a failure is a loss; before that, the sound failed outright.
                if (up) weigh("failed") else tell { it.soundFailed("failed") }
            }
            else -> {}
        }
    }

    // Events hear only when the sound changes between up and down.
    private fun weigh(why: String) {
        // For example, connected and not silent gives now = true, so soundUp is told once; a later
        // silence gives soundLost("nothing comes").
        val now = !gone && !silent
        if (now == up) return
        up = now; tell { if (now) it.soundUp() else it.soundLost(why) }
    }

    // Reads the stats every second once our description has been handed over.
    private fun look() {
        // The stats callback hands the result back to the worker through run.
        pc?.getStats { r -> run { looked(r) } }
        // Reschedules itself every second without waiting for the stats, until close stops later.
        later(1000) { look() }
    }

    private fun looked(r: RTCStatsReport) {
        watchForSound(r)
        val now = quality.look(r)
        if (quality.heard) main.post { Steps.mark("heard") }
        // When silence ends on a connection that is CONNECTED, an earlier failure is forgotten
        // before weighing.
        if (now.silent != silent) { silent = now.silent; if (!silent && pc?.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) gone = false; weigh("nothing comes") }
        // Quality decides when weak has changed; only those changes are told.
        if (now.weakChanged) tell { it.weak(now.weak) }
    }

    // If our connectivity checks keep going out and none is ever answered, the other side can't
    // reach us. Checked only until the sound has connected or this has been told.
    private fun watchForSound(r: RTCStatsReport) {
        if (everConnected || keptOutTold || saidAt == 0L) return
        var asks = 0L; var answers = 0L
        r.statsMap.values.forEach { s ->
            if (s.type == "candidate-pair") { asks += (s.members["requestsSent"] as? Number)?.toLong() ?: 0L; answers += (s.members["responsesReceived"] as? Number)?.toLong() ?: 0L }
        }
        if (asksBefore < 0) asksBefore = asks
        val quietForSecs = (System.currentTimeMillis() - saidAt) / 1000
        // For example, with a baseline of 3, after 7 s with 45 requests and 0 responses, 42 ≥ 40
        // and 7 ≥ 6, so keptOut is told once.
        if (answers <= 0 && quietForSecs >= KEPT_OUT_AFTER && asks - asksBefore >= KEPT_OUT_ASKS) {
            keptOutTold = true; tell { it.keptOut() }
        }
    }

    /**
     * Shared observer for the SDP steps: next runs on the worker when a set succeeds, and any
     * failure reports soundFailed with the step's name. It is open so that the answer step can
     * override onCreateSuccess.
     */
    open inner class Done(private val what: String, private val next: () -> Unit) : SdpObserver {
        override fun onCreateSuccess(s: SessionDescription) {}
        override fun onSetSuccess() = run(next)
        override fun onCreateFailure(e: String) = bad(e)
        override fun onSetFailure(e: String) = bad(e)
        private fun bad(e: String) { note("sound, $what: $e"); tell { it.soundFailed(what) } }
    }

    private inner class Watch : PeerConnection.Observer {
        /**
         * Every candidate found is weighed, whatever its type.
         */
        override fun onIceCandidate(c: IceCandidate) { this@Sound.run { found(c.sdp) } }
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
            // Gathering is over: hand over what we have, even with only host candidates.
            if (s == PeerConnection.IceGatheringState.COMPLETE) this@Sound.run { say() }
        }
        override fun onConnectionChange(s: PeerConnection.PeerConnectionState) = this@Sound.run { changed(s) }
        override fun onRenegotiationNeeded() {}
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceCandidatesRemoved(c: Array<IceCandidate>) {}
        override fun onAddStream(s: MediaStream) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onDataChannel(d: DataChannel) {}
        override fun onAddTrack(r: RtpReceiver, s: Array<MediaStream>) {}
    }

}
