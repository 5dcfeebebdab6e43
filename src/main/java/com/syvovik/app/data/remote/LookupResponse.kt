/*
 * Describes a number lookup. The spam flag and spam score are always present, while the caller
 * name, picture URL, category and comments may be null.
 */
package com.syvovik.app.data.remote

data class LookupResponse(
    val number: String,
    val is_spam: Boolean,
    val caller_name: String?,
    val profile_picture_url: String?,
    val category: String?,
    val spam_score: Int,
    val comments: List<LookupComment>?
)
