/*
 * Holds a prefix string and the time it was added, both non-null strings.
 */
package com.syvovik.app.data.remote

data class PrefixItem(
    val prefix: String,
    val added_at: String
)
