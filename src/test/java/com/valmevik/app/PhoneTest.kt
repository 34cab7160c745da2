package com.valmevik.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import center.CallCenter
import com.google.firebase.messaging.FirebaseMessaging
import com.valmevik.sip.LineState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    @Before fun host() { Host.glue(); Host.center }
    @After fun down() { Phone.stop(); Steps.end(); Keep.stay = true }

    /**
     * True while a notice with this id is posted.
     */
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
        // The call notice has to replace the ringing one, not sit beside it.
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
        // True when the push reached the app's receiver.
        assertTrue(FirebaseMessaging.push(Keep.pushToken, mapOf("id" to "x")))
        Host.until { Phone.state == LineState.Ready }
        assertTrue(Steps.going)
        // A call in the awake window rings and is answered; the window's end leaves it be.
        Host.center.ring(CallCenter.Ring("p2"))
        Host.until { Phone.talk?.now == Talk.Is.Ringing }
        Phone.answer()
        Host.until { Phone.talk?.now == Talk.Is.Talking && Phone.talk!!.sound }
        // A second at a time, with real time for the sound to come in between the stats reads.
        repeat(31) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(60) }
        assertEquals(Talk.Is.Talking, Phone.talk?.now)
        assertTrue(Steps.going)
    }

    /**
     * Sets up a line that is wanted but not kept: with stay off and no screen in view, only a
     * wake-up holds it up.
     */
    private fun resting() {
        Keep.agent = "agent-1"
        Keep.login = Host.ticket()
        Keep.wanted = true
        Keep.stay = false
        // No screen of an earlier test is in view.
        Phone.watched = false
    }

    /**
     * The title of the ready notice, or null when none is posted.
     */
    private fun readyWords() = shadowOf(App.it.getSystemService(NotificationManager::class.java))
        .getNotification(Ringer.READY)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /**
     * The wake-up alarms whose pending intent carries the check action.
     */
    private fun checkAlarm() = shadowOf(App.it.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { it.type == AlarmManager.ELAPSED_REALTIME_WAKEUP && shadowOf(it.operation).savedIntent.action == Buttons.CHECK }

    @Test fun stayingReadyInTheBackgroundBringsTheLineBack() {
        resting()
        val check = Robolectric.buildActivity(CheckActivity::class.java).setup().get()
        // Presses the button by its label, as a user would on the check screen.
        Host.press(check.window.decorView, "Stay ready in the background")
        Host.until { Phone.state == LineState.Ready && readyWords() == "Ready for calls" }
        Host.press(check.window.decorView, "Rest in the background")
        // Resting must bring the line to Off, take down the ready notice and have the service stop
        // itself.
        Host.until { Phone.state == LineState.Off }
        assertNull(readyWords())
        assertTrue(shadowOf(Host.service).isStoppedBySelf)
    }

    @Test fun aRestingLineChecksInEveryQuarterHour() {
        resting()
        Phone.wake()
        Host.until { Phone.state == LineState.Off && checkAlarm().isNotEmpty() }
        val alarm = checkAlarm().single()
        // The alarm must fall within a second of 15 minutes from now.
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60_000.0, alarm.triggerAtMs.toDouble(), 1000.0)
        val from = Host.center.heard.size
        shadowOf(App.it.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        // Only requests heard after the alarm fired are counted, so the line's earlier requests
        // cannot satisfy the wait.
        Host.until { Host.center.heard.drop(from).any { it.startsWith("GET /agent/home") } }
        // After firing, exactly one check alarm is still set.
        assertEquals(1, checkAlarm().size)
        Phone.stop()
        assertTrue(checkAlarm().isEmpty())
    }

    @Test fun aWakeUpWithNoCallEnds() {
        resting()
        Ready.register()
        Host.until { Ready.push == true }
        assertTrue(FirebaseMessaging.push(Keep.pushToken, mapOf("id" to "x")))
        Host.until { Phone.state == LineState.Ready && readyWords() != null }
        val kept = Keep.steps.length()
        // Thirty-one seconds passes the 30-second window with no call: the line goes Off, and one
        // more wake-up record is kept, the newest at index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(LineState.Off, Phone.state)
        assertNull(readyWords())
        assertTrue(shadowOf(Host.service).isStoppedBySelf)
        assertEquals(kept + 1, Keep.steps.length())
        assertEquals("push", Keep.steps.getJSONObject(0).getString("how"))
    }

    @Test fun aPushAfterSigningOutWakesNothing() {
        resting()
        Ready.register()
        Host.until { Ready.push == true }
        // Once the phone is stopped, a push still starts a wake-up's steps, but the line must stay
        // off, with no notice and no check alarm.
        Phone.stop()
        assertTrue(FirebaseMessaging.push(Keep.pushToken, mapOf("id" to "x")))
        Host.until { Steps.going }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(LineState.Off, Phone.state)
        assertNull(readyWords())
        assertTrue(checkAlarm().isEmpty())
    }

    @Test fun aShiftEndingWhileTheLineIsLostKeepsTheLoss() {
        Ready.state("away")
        Phone.watched = false
        Phone.start(Host.ticket())
        Host.until { Phone.state == LineState.Ready }
        Ready.state("ready")
        Host.down()
        Host.until { Phone.state == LineState.Lost }
        // The line stays lost for 11 minutes before the shift ends, so the shift is expected to
        // record one cut lasting at least that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        Ready.state("away")
        val shift = Keep.shifts.getJSONObject(0)
        assertEquals(1, shift.getInt("cuts"))
        assertTrue(shift.getLong("cutMs") >= 11 * 60_000)
    }
}
