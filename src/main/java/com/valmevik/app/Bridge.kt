/*
 * Connects a WebView page to the phone logic. Page messages arrive through a listener limited to
 * one origin, are parsed as JSON and dispatched by their "do" field to Phone, Ready, Busy, Key and
 * the activity. In the other direction, tell() builds a state snapshot and posts it through the
 * most recent reply proxy, skipping repeats. A script run at document start gives the page
 * window.valmevikApp. close() must be called to end the Phone listener registered at construction.
 */
package com.valmevik.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.valmevik.sip.LineState
import org.json.JSONObject

class Bridge(private val on: MainActivity, web: WebView) {

    /**
     * Reply channel of the latest page message; it stays null until the page first posts, so say()
     * sends nothing before then.
     */
    private var page: JavaScriptReplyProxy? = null
    /**
     * JSON text of the last snapshot sent, used by tell() to skip unchanged state.
     */
    private var told = ""
    /**
     * Holds what Phone.listen returns, so each Phone change runs tell(); close() invokes it to
     * unsubscribe.
     */
    private val stop = Phone.listen { tell() }

    init {
        // Only this origin gets the listener and the injected script; this local shadows the page
        // field.
        val page = setOf(BuildConfig.WEB)
        // Both features are required; without them no listener or script is added, and the page
        // never hears from the app.
        val fast = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
                WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (!fast) {
            note("this WebView is too old")
        } else {
            WebViewCompat.addWebMessageListener(web, "valmevik", page) { _, message, _, fromUs, reply ->
                if (!fromUs) return@addWebMessageListener
                // A new proxy means a new or reloaded page, so clearing told makes the next tell()
                // resend the full state.
                if (this.page != reply) { this.page = reply; told = "" }
                val data = message.data ?: return@addWebMessageListener
                // Non-string messages and invalid JSON are dropped silently.
                runCatching { JSONObject(data) }.getOrNull()?.let(::heard)
            }
            WebViewCompat.addDocumentStartJavaScript(
                web,
                "window.valmevikApp=" + JSONObject().put("device", Keep.device).put("version", BuildConfig.VERSION_CODE),
                page,
            )
        }
    }

    private fun heard(m: JSONObject) {
        // optString gives an empty string for a missing key, so absent or unknown commands fall to
        // else and do nothing.
        when (m.optString("do")) {
            "hello" -> tell()
            "start" -> {
                // A missing or unreadable login yields a null ticket, and Phone.start still runs with
                // it.
                val ticket = m.optJSONObject("login")?.let { runCatching { Ticket.read(it) }.getOrNull() }
                Phone.start(ticket)
                on.askPermissions(false)
            }
            "hang_up" -> Phone.hangUp()
            "leave" -> Phone.hangUp()
            "retry" -> {
                on.askPermissions(true)
                Phone.check()
            }
            "answer" -> {
                Phone.answer()
                PhoneService.look(true)
            }
            "decline" -> Phone.decline()
            "drop" -> Phone.dropIfStill(m.optString("id"))
            "mute" -> Phone.mute(m.optBoolean("on"))
            "speaker" -> Phone.talk?.let { Routes.speaker(it, m.optBoolean("on")) }
            "signed_out" -> Ready.signedOut()
            "sign_in" -> Key.signIn { was -> say(JSONObject().put("signed_in", was == Key.Was.In)) }
            "busy" -> if (m.optBoolean("on")) Busy.start() else Busy.stop()
            "state" -> Ready.state(m.optString("state"))
            "agent" -> Ready.agent(m.optString("id"), m.optString("name"))
            "caller" -> Phone.known(m.optString("id"), m.optString("name"), m.optString("warn"))
            "checks" -> on.startActivity(Intent(on, CheckActivity::class.java))
            "has_left" -> Phone.hasLeft()
            "check" -> Phone.check()
            "stop" -> Phone.stop()
            else -> {}
        }
    }

    fun tell() {
        // Test calls are hidden, so the page sees no call at all.
        val t = Phone.talk?.takeUnless { it.test }
        val mic = ContextCompat.checkSelfPermission(on, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        val msg = JSONObject().put(
            "phone",
            JSONObject()
                .put("line", when (Phone.state) { LineState.Off -> "off"; LineState.Connecting -> "connecting"; LineState.Ready -> "ready"; LineState.Lost -> "lost" })
                .put("lineAt", Phone.heardAt)
                .put("refused", Phone.refused)
                .put("elsewhere", Phone.elsewhere)
                .put("mic", mic)
                .put("left", Phone.left)
                .apply {
                    t?.let {
                        // Any state other than Ringing or Answering is reported as talking.
                        put("call", JSONObject().put("id", it.id).put("auto", it.auto).put("state", when (it.now) { Talk.Is.Ringing -> "ringing"; Talk.Is.Answering -> "answering"; else -> "talking" }))
                            .put("muted", it.muted).put("weak", it.weak).put("sound", it.sound)
                            .put("silentSince", it.lostAt)
                            .put("speaker", Routes.onSpeaker(it))
                    }
                },
        )
        // The text compares equal for equal state because the keys are always put in the same
        // order; for example, two identical Phone events send only one message.
        if (msg.toString() == told) return
        told = msg.toString()
        say(msg)
    }

    /**
     * A null page sends nothing, and any exception from postMessage is swallowed.
     */
    private fun say(m: JSONObject) = runCatching { page?.postMessage(m.toString()) }

    fun close() = stop()
}
