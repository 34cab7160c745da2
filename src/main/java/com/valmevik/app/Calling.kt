/*
 * Registers an in-app call with the system telecom framework and relays its answer, hold and
 * hang-up commands and audio endpoints. begin starts registration on a main-thread coroutine, and
 * the addCall block stores the control scope, then mirrors the offered and current endpoints into
 * routes and route, calling Phone.tell on each change. active and over may be called before
 * registration finishes: they set flags that the block replays once control exists.
 */
package com.valmevik.app

import android.content.Context
import android.net.Uri
import android.telecom.DisconnectCause
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Registers the talk as an Android call through Jetpack Telecom, so the system can answer, hold
// and end it and switch its audio endpoints. If registering fails, audio falls back to the plain
// route and the call goes on without it.
class Calling(context: Context, private val talk: Talk) {

    private val context: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and launches made from
     * this scope run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Null until addCall's block runs and again after over, and every request method checks it
     * first.
     */
    private var control: CallControlScope? = null
    private var wantsActive = false              // a call that came up already-answered
    private var isOver = false

    var routes: List<CallEndpointCompat> = emptyList()   // endpoints the OS offers for the call
        private set
    /// The endpoint the call's audio is currently routed to.
    var route: CallEndpointCompat? = null
        private set

    /// Make this the Android call. `answered` when the user already pressed Answer (so it
    /// registers as an active call), else as a ringing incoming call to accept from the system UI.
    fun begin(answered: Boolean) {
        wantsActive = answered
        scope.launch {
            try {
                val manager = manager(context)
                val caller = talk.campaign.ifEmpty { "ValmeVik" }   // the campaign, or the app's name when there is none
                val attributes = CallAttributesCompat(
                    displayName = caller,
                    address = Uri.fromParts("sip", "call@valmevik", null),
                    direction = CallAttributesCompat.DIRECTION_INCOMING,
                    callType = CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
                    callCapabilities = CallAttributesCompat.SUPPORTS_SET_INACTIVE)
                // System-side answer, hang-up and hold actions are forwarded to Phone, and the
                // trailing block runs once the call is registered.
                manager.addCall(attributes, onAnswer = { Phone.answer() }, onDisconnect = { Phone.hangUp() },
                                onSetActive = { Phone.held(false) }, onSetInactive = { Phone.held(true) }) {
                    control = this
                    launch { availableEndpoints.collect { routes = it; Phone.tell() } }   // the endpoints on offer
                    launch { currentCallEndpoint.collect { route = it; Phone.tell() } }    // where the call's audio is now
                    // Replays early requests: if over ran while addCall was pending, it only set
                    // isOver, so the call is disconnected here.
                    if (wantsActive) active()
                    if (isOver) over()
                }
            } catch (e: Exception) {
                note("Android's calling: $e")   // fall back to the plain route
                Routes.plain(context, true)
            } catch (e: NoClassDefFoundError) { note("Android's calling: $e"); Routes.plain(context, true) }
        }
    }

    fun active() {
        wantsActive = true
        // Before registration this only records the wish, which begin's block acts on later.
        val c = control ?: return
        attempt { c.answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL) }
    }
    /// Take the call back off hold — un-mark the OS call too, not just the on-screen state.
    fun resume() {
        // Without a registered call, only the on-screen hold state is cleared.
        val c = control ?: return Phone.held(false)
        attempt { c.setActive() }
        Phone.held(false)
    }
    /// Ask the OS to send the call's audio through this endpoint.
    fun use(e: CallEndpointCompat) { control?.let { c -> attempt { c.requestEndpointChange(e) } } }
    fun over() {
        isOver = true
        Routes.plain(context, false)   // drop back to the plain route
        val c = control ?: return
        // Cleared before disconnecting, so a second call to over still resets the route but does
        // not disconnect again.
        control = null
        attempt { c.disconnect(DisconnectCause(DisconnectCause.LOCAL)) }
    }

    /**
     * Each request runs in its own coroutine, so callers return at once, and its exceptions are
     * only logged.
     */
    private fun attempt(what: suspend () -> Unit) { scope.launch { try { what() } catch (e: Exception) { note("Android's calling: $e") } } }

    companion object {
        /**
         * Shared by all instances, and set only after registerAppWithTelecom returns, so if
         * registration throws, the next begin tries again.
         */
        private var made: CallsManager? = null
        private fun manager(context: Context): CallsManager =
            made ?: CallsManager(context).also { it.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE); made = it }
    }
}
