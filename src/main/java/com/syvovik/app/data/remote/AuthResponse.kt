/*
 * Reply to login and register, with all fields nullable so missing keys decode to null.
 */
package com.syvovik.app.data.remote

data class AuthResponse(
    val success: Boolean?,
    val error: String?,
    val token: String?,
    val email: String?,
    val name: String?,
    val points_score: Int?,
    val is_premium: Boolean?
)
