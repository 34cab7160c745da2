package com.valmevik.app

import com.valmevik.sip.Line
import com.valmevik.sip.LineEvents
import com.valmevik.sip.LineState
import com.valmevik.sip.Call
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetTest {
    private fun call(method: String, path: String, body: JSONObject? = null): Net.Answer {
        var a: Net.Answer? = null
        Net.api(method, path, body) { a = it }
        Host.until { a != null }
        return a!!
    }

    @Test fun reachesTheServerAndTellsWhenItCant() {
        // The state is set on the server first, so the home answer has to carry it back.
        Host.center.state = "break"
        val home = call("GET", "/agent/home")
        assertTrue(home.ok)
        assertEquals("break", home.body.getJSONObject("agent").getString("state"))
        val missing = call("POST", "/nowhere", JSONObject())
        assertEquals(404, missing.status)
        assertEquals("not_found", missing.code)
        // After this, the next call finds nothing listening and gets status 0. The next use of
        // Host.center starts the server again.
        Host.down()
        assertEquals(0, call("GET", "/agent/home").status)
    }

    @Test fun aLineRegistersThroughNet() {
        val states = mutableListOf<LineState>()
        val line = Line(Net, object : LineEvents {
            override fun line(state: LineState) { states.add(state) }
            override fun ringing(call: Call) {}
            override fun refused() {}
        }, "uuid")
        line.start(Host.ticket().login)
        Host.until { line.state == LineState.Ready }
        line.stop()
        // The line must pass through exactly these states, ending with Off when it is stopped.
        assertEquals(listOf(LineState.Connecting, LineState.Ready, LineState.Off), states)
    }
}
