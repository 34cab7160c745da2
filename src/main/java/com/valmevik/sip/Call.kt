/*
 * One incoming INVITE and the dialog it starts, on the Line that received it. The X-Callix-*
 * headers say what the call is. ring sends 180, answer sends 200 with our SDP again and again until
 * the ACK comes, and decline, hangUp, lost, a BYE or a CANCEL end it. Every end but drop tells the
 * events whose end it was, and takes the call off the line.
 */
package com.valmevik.sip

class Call(private val line: Line, private val invite: Message) {
    val callId = invite.callId
    /** Our To tag for this dialog. */
    val tag = Message.tagOf(invite.header("To")).ifEmpty { line.token(8) }

    val id = invite.header("X-Callix-Call")
    val campaign = invite.header("X-Callix-Campaign")
    val warn = invite.header("X-Callix-Warn")
    val rang = invite.header("X-Callix-Rang")
    val auto = invite.header("X-Callix-Auto") == "true"
    val check = invite.header("X-Callix-Check") == "true"
    val caller = Message.nameOf(invite.header("From"))
    val offer = invite.body

    var events: CallEvents? = null

    private var answered = false
    private var acked = false
    private var leaving = false
    private var over = false
    private var seq = 0
    private var resend: (() -> Unit)? = null

    fun ring() {
        if (!over && !answered) line.reply(invite, 180, "Ringing", tag, more = listOf("Contact" to line.contact))
    }

    /** 200 with our SDP, sent again at 0.5, 1, 2, 4, 4… seconds until the ACK, for 32 seconds. */
    fun answer(sdp: String) {
        if (over || answered) return
        answered = true
        val started = System.currentTimeMillis()
        fun send(wait: Long) {
            if (over || acked) return
            if (System.currentTimeMillis() - started >= 32_000) { bye(""); return }
            line.reply(invite, 200, "OK", tag, sdp,
                listOf("Contact" to line.contact, "Content-Type" to "application/sdp"))
            resend = line.later(wait) { send(minOf(wait * 2, 4000)) }
        }
        send(500)
    }

    fun decline(code: Int = 603) {
        if (over || answered) return
        line.reply(invite, code, WORDS[code] ?: "Decline", tag)
        end(false)
    }

    /** True when the call is over now; false while the BYE waits for the ACK. */
    fun hangUp(): Boolean {
        if (over) return true
        if (!answered) { decline(); return true }
        if (!acked) { leaving = true; return false }
        bye("")
        return true
    }

    /** Forget the call without telling anyone. */
    fun drop() {
        if (over) return
        over = true
        resend?.invoke()
        line.over(this)
    }

    /** The sound was lost: end this dialog, so that the server rings again. */
    fun lost() {
        if (over) return
        if (answered) bye("SIP;cause=480;text=\"sound lost\"") else decline(480)
    }

    fun acked() {
        if (over || !answered || acked) return
        acked = true
        resend?.invoke()
        if (leaving) bye("") else events?.connected()
    }

    fun saidGoodbye() = end(true)

    fun cancelled() {
        if (over || answered) return
        line.reply(invite, 487, "Request Terminated", tag)
        end(true)
    }

    private fun bye(reason: String) {
        val route = invite.all("Record-Route").map { "Route" to it }
        val to = invite.header("To").let { if (Message.tagOf(it).isEmpty()) "$it;tag=$tag" else it }
        val headers = listOf("Via" to line.viaAndBranch(), "Max-Forwards" to "70") + route + listOf(
            "From" to to,
            "To" to invite.header("From"),
            "Call-ID" to callId,
            "CSeq" to "${++seq} BYE",
        ) + (if (reason.isEmpty()) emptyList() else listOf("Reason" to reason))
        val target = Message.uriOf(invite.header("Contact").ifEmpty { invite.header("From") })
        line.send(Message("BYE $target SIP/2.0", headers))
        end(false)
    }

    private fun end(theirs: Boolean) {
        if (over) return
        over = true
        resend?.invoke()
        line.over(this)
        events?.ended(theirs)
    }

    private companion object {
        val WORDS = mapOf(480 to "Temporarily Unavailable", 486 to "Busy Here", 603 to "Decline")
    }
}
