/*
 * What the tests and the run share: Robolectric as the app's host, with the WebView glue stand-in
 * handed in as the renderer, the server stand-in at the web address, and a way to let the main
 * thread work until something holds.
 */
package com.valmevik.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewFactoryProvider
import android.widget.TextView
import center.CallCenter
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration

object Host {
    /** The server stand-in, at the address that BuildConfig.WEB reads. */
    private var running: CallCenter? = null
    val center: CallCenter
        get() = running ?: CallCenter(java.net.URI(BuildConfig.WEB).port).also { it.start(); running = it }

    /** The server goes away, until center is next asked for. */
    fun down() { running?.close(); running = null }

    /** A login ticket from the server, as Server.phone gets it. */
    fun ticket(): Ticket {
        center
        var got: Ticket? = null
        Server.phone { t, _ -> got = t }
        until { got != null }
        return got!!
    }

    /** The WebView provider: the glue stand-in is found in its class loader; and the device's key store. */
    fun glue() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        keystore.AndroidKeyStore.install()
        val plain = ReflectionHelpers.createDeepProxy(WebViewFactoryProvider::class.java)
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, m, args ->
            if (m.name == "getWebViewClassLoader") SupportLibReflectionUtil::class.java.classLoader
            else m.invoke(plain, *(args ?: emptyArray()))
        }
        ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider", provider)
    }

    /** Lets the main thread work, and the clock run, until what holds, for at most ms. */
    fun until(ms: Long = 10_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!what()) {
            check(System.currentTimeMillis() < end) { "waited $ms ms in vain" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            services()
            Thread.sleep(10)
        }
    }

    /** A view and everything under it. */
    fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** Presses the view under v that shows text. */
    fun press(v: View, text: String) = all(v).filterIsInstance<TextView>().first { it.text == text }.performClick()

    /** The phone service started last. */
    var service: PhoneService? = null

    /** Starts the services that the app asked Android to start. */
    fun services() {
        val app = shadowOf(App.it)
        while (true) {
            val i: Intent = app.nextStartedService ?: return
            if (i.component?.className == PhoneService::class.java.name)
                service = Robolectric.buildService(PhoneService::class.java, i).create().startCommand(0, 1).get()
        }
    }
}
