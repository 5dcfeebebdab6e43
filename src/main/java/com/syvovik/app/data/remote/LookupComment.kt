/*
 * Holds a comment and its creation time; the name suggestion and category slug may be null.
 */
package com.syvovik.app.data.remote

data class LookupComment(
    val caller_name_suggestion: String?,
    val category_slug: String?,
    val comment: String,
    val created_at: String
)
