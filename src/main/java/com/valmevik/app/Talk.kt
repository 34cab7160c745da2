/*
 * Holds the changing state of one call, from ringing until it is over, along with its own SIP
 * call, setup and sound objects.
 */
package com.valmevik.app

import com.valmevik.sip.Call

// One call on this phone - ringing, or being spoken on. Several can exist at once,
// and each keeps its own state.
class Talk(val id: String) {
    /**
     * A call starts as Ringing, and here is true in every state except Over.
     */
    enum class Is { Ringing, Answering, Talking, Over }

    var now = Is.Ringing
    var campaign = ""
    var rang = ""
    var caller = ""
    // What was found on the way about this call.
    var warn = ""
    // The customer's name, once answered.
    var name = ""
    var auto = false
    var away = false
    var test = false
    var held = false
    var muted = false
    var weak = false
    // When the network went away on this call.
    var lostAt = 0L
    // Did talking on this phone ever start.
    var sound = false

    // Kept on this call, so calls never share them.
    internal var call: Call? = null
    internal var calling: Calling? = null
    internal var audio: Sound? = null
    internal var again = 0L
    var answeredAt = 0L
    var holdRefused = false

    // The call is not over yet.
    val here: Boolean get() = now != Is.Over
}
