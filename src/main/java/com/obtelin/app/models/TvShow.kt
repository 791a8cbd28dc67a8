/*
 * A series card that can sit in item lists and carries its seasons; providerName lies outside the
 * constructor, so equals ignores it and copy resets it to empty.
 */
package com.obtelin.app.models

import com.obtelin.app.adapters.AppAdapter

data class TvShow(
    val id: String,
    val title: String,
    val overview: String = "",
    val poster: String? = null,
    val banner: String? = null,
    val seasons: List<Season> = emptyList()
) : AppAdapter.Item {
    var providerName: String = ""
}
