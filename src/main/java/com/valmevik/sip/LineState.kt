/*
 * Registration states that `Line` reports through `LineEvents.line`.
 */
package com.valmevik.sip

enum class LineState { Off, Connecting, Ready, Lost }
