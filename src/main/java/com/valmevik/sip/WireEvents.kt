package com.valmevik.sip

/** Callbacks from a [Wire]. */
interface WireEvents {
    /** One complete SIP message arrived. */
    fun message(text: String)
    fun opened()
    fun closed(why: String)
}
