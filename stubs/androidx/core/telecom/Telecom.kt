/*
 * Stand-in for androidx.core:core-telecom, which no registry here serves: a small working
 * replacement with the members that Calling and Routes use. addCall registers the call, runs its
 * block with a CallControlScope, and keeps the call's state and audio endpoint; the endpoints on
 * offer are the earpiece and the speaker, plus a wired headset or Bluetooth when AudioManager
 * lists one.
 */
package androidx.core.telecom

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.telecom.DisconnectCause
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull

class CallEndpointCompat(val name: CharSequence, val type: Int) {
    override fun toString() = "CallEndpointCompat($name, $type)"

    companion object {
        const val TYPE_EARPIECE = 1
        const val TYPE_BLUETOOTH = 2
        const val TYPE_WIRED_HEADSET = 3
        const val TYPE_SPEAKER = 4
    }
}

class CallAttributesCompat(
    val displayName: CharSequence,
    val address: Uri,
    val direction: Int,
    val callType: Int = CALL_TYPE_AUDIO_CALL,
    val callCapabilities: Int = SUPPORTS_SET_INACTIVE,
) {
    companion object {
        const val DIRECTION_INCOMING = 1
        const val CALL_TYPE_AUDIO_CALL = 1
        const val SUPPORTS_SET_INACTIVE = 2
    }
}

interface CallControlScope : CoroutineScope {
    val availableEndpoints: Flow<List<CallEndpointCompat>>
    val currentCallEndpoint: Flow<CallEndpointCompat>
    suspend fun answer(callType: Int): Boolean
    suspend fun setActive(): Boolean
    suspend fun setInactive(): Boolean
    suspend fun requestEndpointChange(endpoint: CallEndpointCompat): Boolean
    suspend fun disconnect(disconnectCause: DisconnectCause): Boolean
}

class CallsManager(context: Context) {
    private val context = context.applicationContext
    private var registered = false

    fun registerAppWithTelecom(capabilities: Int) { registered = true }

    /** Each call's state, as the system would hold it. */
    enum class State { Ringing, Active, Inactive, Disconnected }

    suspend fun addCall(
        callAttributes: CallAttributesCompat,
        onAnswer: suspend (callType: Int) -> Unit,
        onDisconnect: suspend (disconnectCause: DisconnectCause) -> Unit,
        onSetActive: suspend () -> Unit,
        onSetInactive: suspend () -> Unit,
        block: suspend CallControlScope.() -> Unit,
    ) {
        check(registered) { "registerAppWithTelecom first" }
        // The onAnswer, onDisconnect, onSetActive and onSetInactive callbacks are never called in
        // this stub; the library calls them when the system asks the app to change the call's
        // state.
        TelecomCall(kotlin.coroutines.coroutineContext[Job], endpoints()).block()
    }

    private fun endpoints(): List<CallEndpointCompat> {
        val audio = context.getSystemService(AudioManager::class.java)
        val devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
        return buildList {
            add(CallEndpointCompat("Earpiece", CallEndpointCompat.TYPE_EARPIECE))
            add(CallEndpointCompat("Speaker", CallEndpointCompat.TYPE_SPEAKER))
            if (AudioDeviceInfo.TYPE_WIRED_HEADSET in devices || AudioDeviceInfo.TYPE_WIRED_HEADPHONES in devices)
                add(CallEndpointCompat("Headset", CallEndpointCompat.TYPE_WIRED_HEADSET))
            if (AudioDeviceInfo.TYPE_BLUETOOTH_SCO in devices)
                add(CallEndpointCompat("Bluetooth", CallEndpointCompat.TYPE_BLUETOOTH))
        }
    }

    private class TelecomCall(parent: Job?, offered: List<CallEndpointCompat>) : CallControlScope {
        override val coroutineContext = SupervisorJob(parent) + kotlinx.coroutines.Dispatchers.Main
        var state = State.Ringing
        /**
         * The endpoints on offer are read from AudioManager once, when the call is added, and
         * never change here; in the library, availableEndpoints emits again as devices come and
         * go.
         */
        private val offer = MutableStateFlow(offered)
        private val current = MutableStateFlow<CallEndpointCompat?>(offered.first())
        override val availableEndpoints: Flow<List<CallEndpointCompat>> = offer
        override val currentCallEndpoint: Flow<CallEndpointCompat> = current.filterNotNull()

        private fun move(from: Set<State>, to: State): Boolean {
            if (state !in from) return false
            state = to
            return true
        }

        override suspend fun answer(callType: Int) = move(setOf(State.Ringing), State.Active)
        override suspend fun setActive() = move(setOf(State.Ringing, State.Inactive), State.Active)
        override suspend fun setInactive() = move(setOf(State.Active), State.Inactive)

        override suspend fun requestEndpointChange(endpoint: CallEndpointCompat): Boolean {
            if (state == State.Disconnected) return false
            val found = offer.value.firstOrNull { it.type == endpoint.type } ?: return false
            current.value = found
            return true
        }

        override suspend fun disconnect(disconnectCause: DisconnectCause): Boolean {
            if (!move(setOf(State.Ringing, State.Active, State.Inactive), State.Disconnected)) return false
            cancel()
            return true
        }
    }

    companion object {
        const val CAPABILITY_BASELINE = 1
    }
}
