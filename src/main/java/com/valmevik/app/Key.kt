/*
 * Manages one EC signing key under a fixed Keystore alias and uses it to sign in without user
 * input. public creates the pair on first need and exports its public half. signIn fetches a
 * server challenge, signs a text that joins the host, device id and challenge, and posts the
 * signature back. Concurrent callers share one attempt through the waiting list, which signInDone
 * drains.
 */
package com.valmevik.app

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import org.json.JSONObject
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.util.Locale

/**
 * The device key: an EC P-256 pair, generated once, the private half
 * kept in the Android Keystore. It signs the server's sign-in challenge
 * so a returning device can sign in by itself.
 */
object Key {
    private const val NAME = "valmevik"

    /**
     * The AndroidKeyStore must be loaded with load(null) before any alias lookup, so the load
     * happens once here.
     */
    private val store by lazy {
        KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
    }

    /** Base64 SPKI of the public key, made on first use; empty on error. */
    fun public(): String {
        return try {
            // A pair is generated only when the alias is absent, so repeated calls export the same
            // key.
            if (!store.containsAlias(NAME)) make()
            val spki = store.getCertificate(NAME).publicKey.encoded
            Base64.encodeToString(spki, Base64.NO_WRAP)
        } catch (e: Exception) {
            note("key: $e")
            ""
        }
    }

    private fun make() {
        val spec = KeyGenParameterSpec.Builder(
            NAME, KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(java.security.spec.ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        // generateKeyPair stores the pair under NAME in the Keystore; the returned object is
        // discarded because later code reads the key back by alias.
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            .apply { initialize(spec) }
            .generateKeyPair()
    }

    /**
     * After deletion, signIn answers No until public() is called again and creates a new pair. Any
     * error from the deletion is ignored.
     */
    fun forget() {
        runCatching { store.deleteEntry(NAME) }
    }

    /** The app sign-in text that gets signed. */
    fun text(host: String, device: String, challenge: String): String =
        "valmevik-app-sign-in\n$host\n$device\n$challenge"

    /**
     * In means signed in, No means refused or impossible, and Later means a temporary failure.
     */
    enum class Was { In, No, Later }

    private val waiting = mutableListOf<(Was) -> Unit>()

    /**
     * Sign in with the device key: fetch a challenge, sign it and send it
     * back. Callers arriving while a sign-in runs wait for the same result;
     * without an agent or a key the answer is [Was.No].
     */
    fun signIn(then: (Was) -> Unit) {
        // Only the first caller starts the network work. Any caller that arrives while the list is
        // non-empty just queues and gets the same result from signInDone.
        waiting.add(then)
        if (waiting.size > 1) return
        // An exception while checking the alias counts as having no key.
        if (Keep.agent.isEmpty() || !runCatching { store.containsAlias(NAME) }.getOrDefault(false)) {
            return signInDone(Was.No)
        }
        val body = JSONObject().put("device", Keep.device)
        Net.api("POST", "/app/challenge", body) { c ->
            val challenge = c.body.optString("challenge")
            // A failed call or an empty challenge is classified by HTTP status in signInNo.
            if (!c.ok || challenge.isEmpty()) return@api signInNo(c)
            val sig = try {
                val s = Signature.getInstance("SHA256withECDSA")
                s.initSign(store.getKey(NAME, null) as PrivateKey)
                // The host is lowercased with a fixed locale so the signed text does not depend on
                // the case of the host or the device language.
                val host = android.net.Uri.parse(BuildConfig.WEB).host!!.lowercase(Locale.ROOT)
                s.update(text(host, Keep.device, challenge).toByteArray())
                Base64.encodeToString(s.sign(), Base64.NO_WRAP)
            } catch (e: Exception) {
                note("key: $e")
                return@api signInDone(Was.No)
            }
            // The same body object is reused, so it now carries the device, the challenge and the
            // signature.
            Net.api("POST", "/app/sign-in", body.put("challenge", challenge).put("signature", sig)) { s ->
                if (s.ok) signInDone(Was.In)
                else signInNo(s)
            }
        }
    }

    private fun signInDone(was: Was) {
        note("signed in by itself: $was")
        // The list is copied and cleared before the callbacks run, so a callback that calls signIn
        // again starts a fresh attempt instead of being skipped.
        val all = waiting.toList()
        waiting.clear()
        all.forEach { it(was) }
    }

    // Only a 4xx other than 429 counts as a refusal; 5xx, 429 and
    // the rest mean try again later.
    private fun signInNo(answer: Net.Answer) =
        signInDone(if (answer.status in 400..499 && answer.status != 429) Was.No else Was.Later)

}
