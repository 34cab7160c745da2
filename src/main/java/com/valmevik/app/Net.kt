/*
 * The app's way out: calls to the server's API, and the SIP line's World (WebSockets with the
 * "sip" subprotocol and timers). Everything is answered on the main thread. The API shares the
 * page's cookies, so it speaks as the agent signed in there.
 */
package com.valmevik.app

import android.webkit.CookieManager
import com.valmevik.sip.Wire
import com.valmevik.sip.WireEvents
import com.valmevik.sip.World
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Net serves both as the app's API client and as the World that the SIP line uses for sockets,
 * timers and logging.
 */
object Net : World {

    /** A server's answer: status 0 when it couldn't be reached; code is the body's error code. */
    class Answer(val status: Int, val body: JSONObject) {
        /**
         * Only 2xx counts as ok, so the status 0 of an unreachable server is never ok.
         */
        val ok get() = status in 200..299
        /**
         * Empty when the body has no "error" object or that object has no "code".
         */
        val code: String get() = body.optJSONObject("error")?.optString("code").orEmpty()
    }

    /**
     * Bridges OkHttp to the WebView's CookieManager. Cookies from responses are stored there, and
     * requests read them back, so the page and the API share one session.
     */
    private val cookies = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val jar = CookieManager.getInstance()
            cookies.forEach { jar.setCookie(url.toString(), it.toString()) }
        }

        // getCookie gives a string such as "a=1; b=2", or null. Null becomes an empty string,
        // which parses to no cookies. Each piece is trimmed and parsed against the request URL,
        // and pieces that fail to parse are dropped.
        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            CookieManager.getInstance().getCookie(url.toString()).orEmpty().split(';')
                .mapNotNull { Cookie.parse(url, it.trim()) }
    }

    /**
     * One client serves both the API calls and the WebSockets. The 25-second ping keeps idle
     * sockets open and detects dead ones.
     */
    private val http = OkHttpClient.Builder().cookieJar(cookies)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS).build()

    fun api(method: String, path: String, body: JSONObject? = null, then: (Answer) -> Unit) {
        val sent = body?.toString()?.toRequestBody("application/json".toMediaType())
        // The path is appended directly to BuildConfig.WEB.
        val request = Request.Builder().url(BuildConfig.WEB + path)
            .method(method, sent ?: if (method == "GET") null else ByteArray(0).toRequestBody())
            .header("Accept", "application/json").build()
        // The call runs on OkHttp's threads, and every answer is posted to the main thread.
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                note("$method $path: $e")
                // A failure to connect or read is logged and answered as status 0 with an empty
                // body.
                main.post { then(Answer(0, JSONObject())) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after the body is read, off the main thread.
                val text = response.use { it.body.string() }
                // A body that is not JSON, such as an empty one, becomes an empty object while
                // keeping the real status.
                val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                main.post { then(Answer(response.code, json)) }
            }
        })
    }

    override fun open(url: String, on: WireEvents): Wire {
        val socket = http.newWebSocket(
            Request.Builder().url(url).header("Sec-WebSocket-Protocol", "sip").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { main.post { on.opened() } }
                override fun onMessage(webSocket: WebSocket, text: String) { main.post { on.message(text) } }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // The close is returned with code 1000 to finish the closing handshake. The
                    // report reads "closed 1000" when the reason is empty, because trim drops the
                    // trailing space.
                    webSocket.close(1000, null)
                    main.post { on.closed("closed $code $reason".trim()) }
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A failure is also reported as closed, with the throwable's text as the
                    // reason.
                    main.post { on.closed("$t") }
                }
            })
        return object : Wire {
            override fun close() { socket.close(1000, null) }
            // Returns OkHttp's answer as to whether the text was queued.
            override fun send(text: String) = socket.send(text)
        }
    }

    /**
     * The returned function removes exactly this runnable. Calling it after the runnable has run
     * does nothing.
     */
    override fun later(ms: Long, what: () -> Unit): () -> Unit {
        val r = Runnable(what)
        main.postDelayed(r, ms)
        return { main.removeCallbacks(r) }
    }

    override fun log(what: String) = note(what)
}
