package com.valmevik.sip

/**
 * One SIP message — a request or a response: a start line, headers and a body.
 */
class Message(
    /** The first line of the message. */
    val start: String,
    val headers: List<Pair<String, String>>,
    val body: String = "",
) {
    val isRequest: Boolean get() = !start.startsWith("SIP/")

    /** The method of a request, or the method a response is about (CSeq). */
    val method: String get() = if (isRequest) start.substringBefore(' ') else cseqMethod

    /** The status code of a response, 0 for a request. */
    val status: Int get() = if (isRequest) 0 else start.split(' ').getOrNull(1)?.toIntOrNull() ?: 0

    val cseqMethod: String get() = header("CSeq").substringAfter(' ', "").trim()

    val callId: String get() = header("Call-ID")

    fun all(name: String): List<String> = headers.filter { it.first.equals(name, true) }.map { it.second }
    fun header(name: String): String = all(name).firstOrNull().orEmpty()

    /** Render the message as text, with a Content-Length counted in UTF-8 bytes. */
    override fun toString(): String = buildString {
        append(start).append("\r\n")
        headers.forEach { (name, value) -> append(name).append(": ").append(value).append("\r\n") }
        append("Content-Length: ").append(body.toByteArray(Charsets.UTF_8).size).append("\r\n\r\n")
        append(body)
    }

    companion object {
        /** Parse one message from text, or null when the text is not one. */
        fun parse(text: String): Message? {
            val cut = text.indexOf("\r\n\r\n")
            if (cut < 0) return null

            val lines = text.substring(0, cut).split("\r\n")
            val start = lines[0]
            if (!start.contains("SIP/2.0")) return null

            // Lines without a name before ':' are skipped.
            val headers = lines.drop(1).mapNotNull { line ->
                val i = line.indexOf(':')
                if (i <= 0) null else line.substring(0, i).trim() to line.substring(i + 1).trim()
            }

            return Message(start, headers, text.substring(cut + 4))
        }

        /** The URI that sits inside `<…>`, or the bare header value before any ';'. */
        fun uriOf(header: String): String =
            if ('<' in header) header.substringAfter('<').substringBefore('>')
            else header.substringBefore(';').trim()

        /** The tag parameter after the URI, or an empty string. */
        fun tagOf(header: String): String {
            val match = Regex(""";\s*tag=([^;\s]+)""").find(header.substringAfterLast('>'))
            return match?.groupValues?.get(1).orEmpty()
        }

        /** The display name in front of the `<…>` URI, or nothing at all. */
        fun nameOf(header: String): String {
            var n = header.substringBefore('<', "").trim()
            if (n.startsWith('"')) {
                n = Regex("""\\(.)""").replace(n.trim('"'), "\$1")
            }
            return n
        }

        /** The key/value parameters after the first space, keys lowercased. */
        fun parts(header: String): Map<String, String> =
            Regex("""([\w-]+)\s*=\s*(?:"([^"]*)"|([^\s,"]+))""").findAll(header.substringAfter(' '))
                .associate { it.groupValues[1].lowercase() to
                             it.groupValues[2].ifEmpty { it.groupValues[3] } }
    }
}
