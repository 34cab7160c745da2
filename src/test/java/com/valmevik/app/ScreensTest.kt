/*
 * Runs MainActivity and CheckActivity under Robolectric and talks to the page's WebView as the
 * page would, by posting JSON messages with an origin through SupportLibReflectionUtil and reading
 * the replies it records. Host.until waits for each asynchronous outcome before anything is read.
 * The tests cover the hello and start exchange, signing in with the device key, the retry screen
 * after a load error, and the check screen's test call, with Host.center as the server the app
 * talks to.
 */
package com.valmevik.app

import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.valmevik.sip.LineState
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before fun host() { Host.glue(); Host.center }
    @After fun down() = Phone.stop()

    /**
     * single() fails the test unless exactly one WebView is in the window, so a screen that kept
     * an old page next to a new one would break every lookup.
     */
    private fun web(a: MainActivity) = Host.all(a.window.decorView).filterIsInstance<WebView>().single()
    private fun words(v: View) = Host.all(v).filterIsInstance<TextView>().map { it.text.toString() }

    @Test fun thePageHearsThePhone() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val w = web(a)
        SupportLibReflectionUtil.post(w, BuildConfig.WEB, JSONObject().put("do", "hello").toString())
        // Replies arrive asynchronously, so the test waits for at least one before reading the
        // last.
        Host.until { SupportLibReflectionUtil.replies(w).isNotEmpty() }
        // Before start, the reply's phone.line is off.
        assertEquals("off", JSONObject(SupportLibReflectionUtil.replies(w).last()).getJSONObject("phone").getString("line"))
        // Exactly one script is registered for the page's origin, and it begins by assigning
        // window.valmevikApp.
        assertTrue(SupportLibReflectionUtil.scripts(w, BuildConfig.WEB).single().startsWith("window.valmevikApp="))
        // A stop from another origin; nothing is asserted on it directly, but the start below must
        // still take the line to ready.
        SupportLibReflectionUtil.post(w, "https://elsewhere.example", JSONObject().put("do", "stop").toString())

        SupportLibReflectionUtil.post(w, BuildConfig.WEB, JSONObject().put("do", "start").put("login", Host.ticket().json).toString())
        Host.until { Phone.state == LineState.Ready }
        // Waiting on the page's last reply, and not only on Phone.state, requires the app to tell
        // the page of the change without being asked again.
        Host.until { JSONObject(SupportLibReflectionUtil.replies(w).last()).getJSONObject("phone").getString("line") == "ready" }
    }

    @Test fun thePageSignsInWithTheDeviceKey() {
        val w = web(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        fun signIn(): Boolean {
            // Only replies that came after this post count, so an earlier sign_in result can't
            // satisfy the wait.
            val before = SupportLibReflectionUtil.replies(w).size
            SupportLibReflectionUtil.post(w, BuildConfig.WEB, JSONObject().put("do", "sign_in").toString())
            Host.until { SupportLibReflectionUtil.replies(w).drop(before).any { "signed_in" in it } }
            return SupportLibReflectionUtil.replies(w).drop(before).map(::JSONObject).first { it.has("signed_in") }.getBoolean("signed_in")
        }
        // The server stand-in outlives a test: only what it heard from here on counts.
        val from = Host.center.heard.size
        fun heard() = Host.center.heard.toList().drop(from)
        // With no stored agent, sign-in must fail before any request under /app/ reaches the
        // server.
        Keep.agent = ""
        assertFalse(signIn())
        assertTrue(heard().none { it.startsWith("POST /app/") })

        Ready.agent("agent-1", "Agent")
        // Heard entries read METHOD path body, so the JSON starts after "app ": an entry "PUT
        // /agent/app {...}" yields the body whose public_key must be non-empty.
        Host.until { heard().any { it.startsWith("PUT /agent/app") && JSONObject(it.substringAfter("app ")).optString("public_key").isNotEmpty() } }
        assertTrue(signIn())
        assertTrue(heard().any { it.startsWith("POST /app/sign-in") })
    }

    @Test fun theRetryScreenReopensThePage() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val w = web(a)
        // A failing request for the page's own URL, in the main frame, as a load of the page
        // itself would give.
        val main = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(BuildConfig.WEB)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(w).webViewClient.onReceivedError(w, main, object : WebResourceError() {
            // -2 is WebViewClient.ERROR_HOST_LOOKUP, the failed name lookup seen when offline.
            override fun getErrorCode() = -2
            override fun getDescription() = "no network"
        })
        assertTrue("You’re not connected" in words(a.window.decorView))
        Host.press(a.window.decorView, "Try again")
        val again = web(a)
        // Try again must build a new WebView, not reload the old one, and load BuildConfig.WEB in
        // it.
        assertTrue(again !== w)
        assertEquals(BuildConfig.WEB, shadowOf(again).lastLoadedUrl)
    }

    @Test fun theCheckStartsATestCall() {
        Keep.agent = "agent-1"
        Ready.state("break")
        Ready.register()
        Host.until { Ready.push == true }
        val check = Robolectric.buildActivity(CheckActivity::class.java).setup().get()
        Host.press(check.window.decorView, "Ring this phone")
        Host.until { words(check.window.decorView).any { it.startsWith("Now lock this phone") } }
        assertTrue(Trial.going)
        assertTrue(Keep.trial.startsWith("try-"))
    }
}
