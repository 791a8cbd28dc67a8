/*
 * Fetches page one of shows, returning an empty list if anything throws.
 */
package com.obtelin.app.providers

import com.obtelin.app.models.TvShow

suspend fun loadHomeSeries(): List<TvShow> {
    return try {
        TurkishProvider.shows(1)
    } catch (_: Throwable) {
        emptyList()
    }
}
