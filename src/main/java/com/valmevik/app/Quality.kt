/*
 * Judges the sound coming in from each stats report of the call's inbound audio: silent when no
 * new packets came in two reports running, weak while more than 5% of the packets go missing or
 * the jitter passes 30 ms, and well again only after three good reports. heard tells that sound
 * with a level has come in at all.
 */
package com.valmevik.app

import org.webrtc.RTCStatsReport

class Quality {
    var silent = false
        private set
    var weak = false
        private set
    /** Whether the last look turned weak on or off. */
    var weakChanged = false
        private set
    var heard = false
        private set

    private var packets = 0L
    private var bytes = 0L
    private var lost = 0L
    private var still = 0
    private var good = 0

    fun look(r: RTCStatsReport): Quality {
        val s = r.statsMap.values.firstOrNull { it.type == "inbound-rtp" && it.members["kind"] == "audio" }?.members
        fun num(key: String) = (s?.get(key) as? Number)?.toDouble() ?: 0.0
        val newPackets = num("packetsReceived").toLong() - packets
        val newBytes = num("bytesReceived").toLong() - bytes
        val newLost = num("packetsLost").toLong() - lost
        packets += newPackets; bytes += newBytes; lost += newLost

        still = if (newPackets > 0 && newBytes > 0) 0 else still + 1
        silent = still >= 2
        if (packets > 0 && num("audioLevel") > 0) heard = true

        val loss = if (newPackets + newLost > 0) newLost.toDouble() / (newPackets + newLost) else 0.0
        val poor = !silent && (loss > 0.05 || num("jitter") > 0.03)
        good = if (poor) 0 else good + 1
        val was = weak
        weak = poor || (weak && good < 3)
        weakChanged = weak != was
        return this
    }
}
