/*
 * A season by id and number; title defaults to empty and poster to null.
 */
package com.obtelin.app.models

data class Season(
    val id: String,
    val number: Int,
    val title: String = "",
    val poster: String? = null
)
