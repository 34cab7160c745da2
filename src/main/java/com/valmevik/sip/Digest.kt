/*
 * Answers a digest challenge from a 401 or 407 (RFC 2617, MD5): realm and nonce come from the
 * challenge, qop=auth is used when offered, and opaque is copied back.
 */
package com.valmevik.sip

import java.security.MessageDigest

object Digest {

    /** The Authorization header for [asked], the parts of the challenge header. */
    fun answer(asked: Map<String, String>, login: Login, method: String, uri: String, nc: Int, cnonce: String): String {
        val realm = asked["realm"] ?: login.realm
        val nonce = asked["nonce"].orEmpty()
        val auth = asked["qop"].orEmpty().split(',').any { it.trim() == "auth" }
        val count = "%08x".format(nc)
        val first = md5("${login.username}:$realm:${login.password}")
        val second = md5("$method:$uri")
        val response = md5(if (auth) "$first:$nonce:$count:$cnonce:auth:$second" else "$first:$nonce:$second")
        return buildString {
            append("Digest username=\"${login.username}\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", ")
            append("response=\"$response\", algorithm=MD5")
            if (auth) append(", qop=auth, nc=$count, cnonce=\"$cnonce\"")
            asked["opaque"]?.let { append(", opaque=\"$it\"") }
        }
    }

    private fun md5(s: String) =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
