/*
 * Wraps a profile reply where success, error and profile may each be null.
 */
package com.syvovik.app.data.remote

data class GetProfileResponse(
    val success: Boolean?,
    val error: String?,
    val profile: UserProfile?
)
