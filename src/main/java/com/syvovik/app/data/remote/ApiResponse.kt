/*
 * Generic status reply whose fields are all nullable, so absent JSON keys stay null.
 */
package com.syvovik.app.data.remote

data class ApiResponse(
    val status: String?,
    val success: Boolean?,
    val message: String?
)
