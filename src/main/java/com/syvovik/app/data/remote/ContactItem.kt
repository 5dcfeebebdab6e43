/*
 * One contact entry whose property names match the JSON keys that Gson reads and writes.
 */
package com.syvovik.app.data.remote

data class ContactItem(
    val phone_number: String,
    val contact_name: String
)
