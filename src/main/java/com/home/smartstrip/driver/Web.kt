/*
 * One HTTP exchange that hands back every status instead of throwing on it: the code, the body as
 * text and the cookies the answer set. An address with a `#key` fragment goes through Sealed.
 */
package com.home.smartstrip.driver

object Web {
    class Reply(val code: Int, val text: String, val cookies: Map<String, String>)

    fun call(
        method: String, url: String, body: String? = null,
        headers: Map<String, String> = emptyMap(), timeoutMs: Int = 5_000,
    ): Reply {
        if (Sealed.isSealed(url)) {
            val r = Sealed.call(method, url, body, headers, timeoutMs)
            return Reply(r.code, String(r.bytes, Charsets.UTF_8), cookies(r.cookies))
        }
        val c = Http.open(url, headers, timeoutMs)
        try {
            c.requestMethod = method
            if (body != null) {
                c.doOutput = true
                if (headers.keys.none { it.equals("Content-Type", true) })
                    c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            return Reply(code, text, cookies(c.headerFields["Set-Cookie"].orEmpty()))
        } finally {
            c.disconnect()
        }
    }

    /** `name=value; Path=/…` lines as a map of name to value. */
    private fun cookies(lines: List<String>): Map<String, String> = lines
        .map { it.substringBefore(';') }.filter { '=' in it }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
}
