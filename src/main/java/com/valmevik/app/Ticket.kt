/*
 * Turns the server's sign-in JSON into a SIP login, an expiry time in epoch milliseconds and a
 * list of ICE servers, and keeps the raw JSON alongside them.
 */
package com.valmevik.app

import com.valmevik.sip.Login
import org.json.JSONArray
import org.json.JSONObject
import java.time.OffsetDateTime

// The sign-in: how the phone reaches the network, and until when it is valid.
class Ticket(val json: JSONObject, val login: Login, val until: Long, val ice: List<Ice>) {
    class Ice(val urls: List<String>, val username: String, val credential: String)

    // Good for a while yet? Ten minutes in hand.
    val good get() = System.currentTimeMillis() < until - 10 * 60 * 1000

    companion object {
        /**
         * uri, ws_url, username, password, realm and expires_at must all be present, or getString
         * throws. expires_at must be ISO-8601 text with an offset.
         */
        fun read(j: JSONObject): Ticket {
            // A missing ice_servers list gives no ICE servers.
            val servers = j.optJSONArray("ice_servers") ?: JSONArray()
            return Ticket(
                j,
                Login(
                    j.getString("uri"),
                    full(j.getString("ws_url")),
                    j.getString("username"),
                    j.getString("password"),
                    j.getString("realm")
                ),
                until = OffsetDateTime.parse(j.getString("expires_at"))
                    .toInstant().toEpochMilli(),
                ice = (0 until servers.length()).map { servers.getJSONObject(it) }.map { s ->
                    val urls = s.opt("urls")
                    // urls may be an array or a single value, which becomes a one-item list. A
                    // missing username or credential becomes empty.
                    Ice(
                        urls = if (urls is JSONArray) (0 until urls.length())
                            .map { urls.getString(it) } else listOf(urls.toString()),
                        username = s.optString("username"),
                        credential = s.optString("credential")
                    )
                }
            )
        }

        // A web socket address may come relative - "/sip" - so it belongs to a site.
        private fun full(ws: String): String =
            if (ws.startsWith("ws")) ws
            else BuildConfig.WEB.replaceFirst("http", "ws") + ws
    }
}
