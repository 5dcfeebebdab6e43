/*
 * Holds a spam report reply in which every field is nullable, so any field may be absent.
 */
package com.syvovik.app.data.remote

data class ReportSpamResponse(
    val success: Boolean?,
    val message: String?,
    val error: String?,
    val points_score: Int?,
    val is_premium: Boolean?
)
