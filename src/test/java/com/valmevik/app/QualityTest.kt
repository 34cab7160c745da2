/*
 * Feeds Quality one made-up second of audio stats at a time through look and checks when it
 * reports weak, weakChanged, silent and heard. JUnit makes a new test instance for each test, so
 * each test starts with a new Quality and zero totals, and its assertions depend on the order of
 * its calls.
 */
package com.valmevik.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

class QualityTest {
    private val quality = Quality()
    private var packets = 0L
    private var lost = 0L

    private fun second(got: Long, missing: Long = 0, jitter: Double = 0.001, level: Double = 0.2): Quality {
        // Totals only grow, like a real inbound-rtp entry: second(50) then second(40, missing =
        // 10) reports packetsReceived 90 and packetsLost 10, with 160 bytes per packet, so look
        // has to work from the change since the previous report.
        packets += got; lost += missing
        val s = RTCStats(0.0, "inbound-rtp", "in", mapOf("kind" to "audio", "packetsReceived" to packets,
            "bytesReceived" to packets * 160, "packetsLost" to lost, "jitter" to jitter, "audioLevel" to level))
        return quality.look(RTCStatsReport(0.0, mapOf("in" to s)))
    }

    @Test fun turnsWeakAndBack() {
        assertFalse(second(50).weak)
        assertTrue(quality.heard)
        second(40, missing = 10).let { assertTrue(it.weak); assertTrue(it.weakChanged) }
        second(50, jitter = 0.08).let { assertTrue(it.weak); assertFalse(it.weakChanged) }
        // Two clean seconds after the jitter spike still leave it weak; only the third clean one
        // below clears it.
        second(50); second(50)
        assertTrue(quality.weak)
        second(50).let { assertFalse(it.weak); assertTrue(it.weakChanged) }
    }

    @Test fun saysSilentWhenNothingComes() {
        second(50)
        // With no new packets, the first empty second is not yet silent; the second one is.
        assertFalse(second(0).silent)
        assertTrue(second(0).silent)
        assertFalse(second(50).silent)
        val quiet = Quality().look(RTCStatsReport(0.0, emptyMap()))
        assertFalse(quiet.heard)
    }
}
