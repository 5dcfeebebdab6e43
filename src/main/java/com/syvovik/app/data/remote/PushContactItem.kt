/*
 * Carries a number and a name, both non-null strings, with no other fields.
 */
package com.syvovik.app.data.remote

data class PushContactItem(
    val number: String,
    val name: String
)
