package com.syvovik.app.data.remote

data class VoteTagRequest(
    val phone: String,
    val categorySlug: String,
    val vote: Int
)

data class VoteTagResponse(
    val success: Boolean?,
    val message: String?,
    val points_score: Int?,
    val is_premium: Boolean?
)
