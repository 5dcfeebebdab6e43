/*
 * Holds a full user profile in which, unlike the reply types around it, every field is non-null.
 */
package com.syvovik.app.data.remote

data class UserProfile(
    val id: Int,
    val display_name: String,
    val first_name: String,
    val last_name: String,
    val phone_number: String,
    val profile_picture_url: String,
    val privacy_level: String,
    val points_score: Int,
    val is_premium: Boolean
)
