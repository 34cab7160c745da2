package com.valmevik.sip

/** A connection that carries SIP messages as text. */
interface Wire {
    fun close()
    fun send(text: String): Boolean
}
