/*
 * An id and a name, compared by both as a data class.
 */
package com.obtelin.app.models

data class Genre(
    val id: String,
    val name: String
)
