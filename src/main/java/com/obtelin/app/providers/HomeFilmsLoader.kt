/*
 * Fetches page one of films, returning an empty list if anything throws.
 */
package com.obtelin.app.providers

import com.obtelin.app.models.Movie

suspend fun loadHomeFilms(): List<Movie> {
    return try {
        TurkishProvider.movies(1)
    } catch (_: Throwable) {
        emptyList()
    }
}
