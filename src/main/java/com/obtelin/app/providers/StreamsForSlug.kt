/*
 * Gathers stream URLs for a slug: it reads the watch page, takes up to four external iframe
 * sources, scrapes them concurrently and returns the unique URLs.
 */
package com.obtelin.app.providers

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl

suspend fun streamsFor(slug: String): List<String> = coroutineScope {
    // A failed fetch leaves an empty page, so no frames are found and the result is empty.
    val page = try {
        TurkishProvider.page("https://3sk.quest/watch/${TurkishProvider.encode(slug)}/see/")
    } catch (_: Throwable) {
        ""
    }
    // At most four distinct embedded players hosted outside the site itself
    val frames = Regex("""<iframe[^>]+src=["']([^"']+)["']""").findAll(page)
        .map { TurkishProvider.abs(TurkishProvider.decode(it.groupValues[1])) }
        .filter { try { it.toHttpUrl().host != "3sk.quest" } catch (_: Throwable) { false } }
        .distinct()
        .take(4)
        .toList()

    val all = frames.map { frame -> async { fetchStreamsFromFrame(frame) } }.awaitAll().flatten().distinct()
    // HLS playlists go first, each group keeping its order; for example, [a.mp4, b.m3u8] becomes
    // [b.m3u8, a.mp4].
    val hls = all.filter { it.contains(".m3u8") }
    val rest = all.filter { !it.contains(".m3u8") }
    hls + rest
}
