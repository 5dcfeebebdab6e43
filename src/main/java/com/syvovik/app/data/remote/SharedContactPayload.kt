/*
 * Pairs a required user id with a non-null list of contact items.
 */
package com.syvovik.app.data.remote

data class SharedContactPayload(
    val user_id: String,
    val contacts: List<ContactItem>,
)
