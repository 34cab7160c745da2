package com.valmevik.sip

/** Connections, timers and logging. [later] returns a function that cancels the scheduled call. */
interface World {
    fun open(url: String, on: WireEvents): Wire
    fun later(ms: Long, what: () -> Unit): () -> Unit
    fun log(what: String)
}
