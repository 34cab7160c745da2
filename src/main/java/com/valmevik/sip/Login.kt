package com.valmevik.sip

/** The credentials the line connects with. */
data class Login(
    val uri: String,
    val wsUrl: String,
    val username: String,
    val password: String,
    val realm: String,
)
