/*
 * Callbacks that Sound posts on the main thread, and only while it is still open.
 */
package com.valmevik.app

// What the sound of a call has to say back to whatever is answering it.
interface SoundEvents {
    // Its sound is up.
    fun soundUp()
    // Its sound has come up and gone away.
    fun soundLost(why: String)
    // Its sound is never coming up: our checks went out and no answer ever came.
    fun keptOut()
    /**
     * Told when weakness changes, with the new state.
     */
    fun weak(weak: Boolean)
    // The sound could not be set up at all.
    fun soundFailed(why: String)
}
