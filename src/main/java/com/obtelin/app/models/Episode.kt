/*
 * One episode by number and title, optionally linked back to its show and season.
 */
package com.obtelin.app.models

data class Episode(
    val id: String,
    val number: Int,
    val title: String,
    val poster: String? = null,
    val show: TvShow? = null,
    val season: Season? = null
)
