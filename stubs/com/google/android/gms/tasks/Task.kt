/*
 * Stand-in for the Task of Google Play services' tasks library, which no registry here serves:
 * a result, or the exception that stopped it, handed to each listener once it is there.
 */
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> {
    var result: T? = null
        private set
    var exception: Exception? = null
        private set
    var isComplete = false
        private set
    val isSuccessful get() = isComplete && exception == null
    private val waiting = mutableListOf<OnCompleteListener<T>>()

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        val now = synchronized(this) { isComplete.also { if (!it) waiting.add(listener) } }
        if (now) listener.onComplete(this)
        return this
    }

    internal fun finish(value: T?, failure: Exception?) {
        val all = synchronized(this) {
            result = value; exception = failure; isComplete = true
            waiting.toList().also { waiting.clear() }
        }
        all.forEach { it.onComplete(this) }
    }
}
