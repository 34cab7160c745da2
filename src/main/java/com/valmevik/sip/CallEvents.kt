/*
 * What a Call tells whoever rings it: the answer was acknowledged, or the call ended.
 */
package com.valmevik.sip

interface CallEvents {
    /** Our answer was acknowledged: the call is up. */
    fun connected()

    /** The call is over; theirs when the far end ended it. */
    fun ended(theirs: Boolean)
}
