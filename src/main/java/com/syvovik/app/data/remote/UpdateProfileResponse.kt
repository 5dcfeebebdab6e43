/*
 * Holds a profile update reply carrying name, points, premium flag and picture URL, with every
 * field nullable.
 */
package com.syvovik.app.data.remote

data class UpdateProfileResponse(
    val success: Boolean?,
    val error: String?,
    val message: String?,
    val name: String?,
    val points_score: Int?,
    val is_premium: Boolean?,
    val profile_picture_url: String?
)
