/*
 * Stand-in for the support-library glue inside Android System WebView, the renderer that can't run
 * on this machine: the factory that androidx.webkit looks up by this name in the WebView's class
 * loader. It offers WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT, keeps each WebView's message
 * listeners with their allowed origins and its document-start scripts, and lets a run play the
 * page: post(web, origin, text) delivers a message from a page at that origin, and replies(web)
 * holds what the app posted back. No page is rendered and no script runs.
 */
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import java.util.concurrent.Callable

object SupportLibReflectionUtil {
    private val features = arrayOf("WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1")

    private class Listener(val origins: List<String>, val handler: InvocationHandler)

    private class Page {
        val listeners = mutableMapOf<String, Listener>()
        val scripts = mutableListOf<Pair<String, List<String>>>()
        val replies = mutableListOf<String>()
        var peer: Any? = null
        val reply = answer { name, args ->
            when (name) {
                "getOrCreatePeer" -> peer ?: (args[0] as Callable<*>).call().also { peer = it }
                "postMessage" -> replies.add(args[0] as String).let { null }
                else -> null
            }
        }
    }

    private val pages = WeakHashMap<WebView, Page>()

    /** Answers each call by its method's name; a primitive that gets no answer is false or 0. */
    private fun answer(what: (String, Array<out Any?>) -> Any?) = InvocationHandler { _, m, args ->
        what(m.name, args ?: emptyArray()) ?: when (m.returnType) {
            java.lang.Boolean.TYPE -> false
            java.lang.Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            else -> null
        }
    }

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = answer { name, args ->
        when (name) {
            "getSupportedFeatures" -> features
            "createWebView" -> provider(args[0] as WebView)
            else -> null
        }
    }

    private fun provider(web: WebView): InvocationHandler {
        val page = pages.getOrPut(web) { Page() }
        return answer { name, args ->
            when (name) {
                "addWebMessageListener" -> page.listeners.put(args[0] as String,
                    Listener((args[1] as Array<*>).map { it.toString() }, args[2] as InvocationHandler)).let { null }
                "removeWebMessageListener" -> page.listeners.remove(args[0] as String).let { null }
                "addDocumentStartJavaScript" -> {
                    val script = args[0] as String to (args[1] as Array<*>).map { it.toString() }
                    page.scripts.add(script)
                    answer { n, _ -> if (n == "remove") page.scripts.remove(script).let { null } else null }
                }
                else -> null
            }
        }
    }

    /** The page at origin posts text to each listener that allows that origin. */
    fun post(web: WebView, origin: String, text: String) {
        val page = pages[web] ?: return
        val message = answer { name, _ -> when (name) { "getData" -> text; "getSupportedFeatures" -> features; "getPorts" -> arrayOfNulls<InvocationHandler>(0); else -> null } }
        page.listeners.values.filter { origin in it.origins || "*" in it.origins }.forEach {
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, it.handler)
                ?.onPostMessage(web, message, Uri.parse(origin), true, page.reply)
        }
    }

    /** What the app posted back to the page. */
    fun replies(web: WebView): List<String> = pages[web]?.replies.orEmpty()

    /** The document-start scripts for the page at origin. */
    fun scripts(web: WebView, origin: String): List<String> =
        pages[web]?.scripts.orEmpty().filter { origin in it.second || "*" in it.second }.map { it.first }
}
