/*
 * Callbacks `Line` makes on state changes, incoming INVITEs and credential refusal.
 */
package com.valmevik.sip

interface LineEvents {
    fun line(state: LineState)
    fun ringing(call: Call)
    fun refused()
}
