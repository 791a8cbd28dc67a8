/*
 * A playable source with the headers its requests need, plus the media kind and a named server
 * entry.
 */
package com.obtelin.app.models

data class Video(
    val source: String,
    val headers: Map<String, String> = emptyMap()
) {
    enum class Type { MOVIE, EPISODE }

    data class Server(
        val id: String,
        val name: String,
        val src: String
    )
}
