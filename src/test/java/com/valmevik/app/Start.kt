/*
 * The README's run: starts the app in Robolectric, its host here, against the server stand-in,
 * and shows its log while the page starts the line, a call rings, is answered and is hung up.
 * Left out of the tests; run with -Dtest=Start.
 */
package com.valmevik.app

import android.webkit.WebView
import center.CallCenter
import com.valmevik.sip.LineState
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test fun run() {
        Host.glue()
        val center = Host.center
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = Host.all(main.window.decorView).filterIsInstance<WebView>().single()
        fun page(m: JSONObject) = SupportLibReflectionUtil.post(web, BuildConfig.WEB, m.toString())
        page(JSONObject().put("do", "hello"))
        page(JSONObject().put("do", "start").put("login", Host.ticket().json))
        Host.until { Phone.state == LineState.Ready }
        center.ring(CallCenter.Ring("run-1", caller = "Ann Lee", campaign = "Renewals"))
        Host.until { Phone.talk?.now == Talk.Is.Ringing }
        page(JSONObject().put("do", "answer"))
        Host.until { Phone.talk?.sound == true }
        runCatching { Host.until(2000) { false } }   // two seconds of talk
        page(JSONObject().put("do", "hang_up"))
        Host.until { Phone.talk == null }
        println("page heard: " + SupportLibReflectionUtil.replies(web).last())
        page(JSONObject().put("do", "stop"))
        Host.until { Phone.state == LineState.Off }
    }
}
