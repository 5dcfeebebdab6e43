/*
 * Holds one contact's phone number, name and last sync time, all non-null strings.
 */
package com.syvovik.app.data.remote

data class ContactSyncItem(
    val phone_number: String,
    val contact_name: String,
    val last_synced_at: String
)
