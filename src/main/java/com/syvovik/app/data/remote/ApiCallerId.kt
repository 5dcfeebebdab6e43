/*
 * Holds one caller-identity record, and its property names double as the Gson JSON keys.
 */
package com.syvovik.app.data.remote

data class ApiCallerId(
    val phone_number: String,
    val caller_name: String,
    val category_slug: String?,
    val severity: String,
    val comment: String? = null
)
