package com.valmevik.app

import android.app.NotificationManager
import center.CallCenter
import com.google.firebase.messaging.FirebaseMessaging
import com.valmevik.sip.LineState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    @Before fun host() { Host.glue(); Host.center }
    @After fun down() = Phone.stop()

    private fun shown(id: Int) = shadowOf(App.it.getSystemService(NotificationManager::class.java)).getNotification(id) != null

    @Test fun ringingThenCallThenReady() {
        Phone.start(Host.ticket())
        Host.until { Phone.state == LineState.Ready }
        Host.center.ring(CallCenter.Ring("p1", caller = "Bea"))
        Host.until { Phone.talk?.now == Talk.Is.Ringing }
        assertTrue(shown(Ringer.RINGING))
        assertEquals("Bea", Phone.talk!!.caller)
        Phone.answer()
        Host.until { Phone.talk?.now == Talk.Is.Talking && Phone.talk!!.sound }
        assertTrue(shown(Ringer.CALL) && !shown(Ringer.RINGING))
        Host.center.hangUp("p1")
        Host.until { Phone.talk == null }
        assertTrue(shown(Ringer.READY) && !shown(Ringer.CALL))
    }

    @Test fun aPushWakesTheLine() {
        Keep.agent = "agent-1"
        Keep.login = Host.ticket()
        Keep.wanted = true
        Ready.register()
        Host.until { Ready.push == true }
        assertTrue(FirebaseMessaging.push(Keep.pushToken, mapOf("id" to "x")))
        Host.until { Phone.state == LineState.Ready }
        assertTrue(Steps.going)
    }
}
