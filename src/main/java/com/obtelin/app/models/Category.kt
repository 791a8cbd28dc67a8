/*
 * A named row of items; seeAllTarget is set after construction and takes no part in equals or
 * copy.
 */
package com.obtelin.app.models

import com.obtelin.app.adapters.AppAdapter

data class Category(
    val name: String,
    val list: List<AppAdapter.Item>
) {
    var seeAllTarget: String? = null
}
