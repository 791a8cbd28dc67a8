/*
 * A film card that can sit in item lists; providerName lies outside the constructor, so equals
 * ignores it and copy resets it to empty.
 */
package com.obtelin.app.models

import com.obtelin.app.adapters.AppAdapter

data class Movie(
    val id: String,
    val title: String,
    val overview: String = "",
    val poster: String? = null,
    val banner: String? = null
) : AppAdapter.Item {
    var providerName: String = ""
}
