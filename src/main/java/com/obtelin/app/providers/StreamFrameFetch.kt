/*
 * Downloads an embedded player page and finds media URLs in its unpacked script followed by its
 * raw HTML, treating a failed request as an empty page.
 */
package com.obtelin.app.providers

suspend fun fetchStreamsFromFrame(frame: String): List<String> {
    val html = try {
        TurkishProvider.http(frame, "https://3sk.quest/")
    } catch (_: Throwable) {
        ""
    }
    return TurkishProvider.findMedia(TurkishProvider.unpackEval(html) + "\n" + html)
}
