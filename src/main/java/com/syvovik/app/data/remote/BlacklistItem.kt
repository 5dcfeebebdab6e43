/*
 * One blacklisted number, with added_at kept as the server's raw string.
 */
package com.syvovik.app.data.remote

data class BlacklistItem(
    val phone_number: String,
    val added_at: String
)
