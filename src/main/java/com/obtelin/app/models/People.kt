/*
 * A person's id and name, compared by both as a data class.
 */
package com.obtelin.app.models

data class People(
    val id: String,
    val name: String
)
