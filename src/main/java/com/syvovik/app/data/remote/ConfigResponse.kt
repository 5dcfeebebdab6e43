/*
 * Ad settings where each field is nullable, so absent JSON keys decode to null.
 */
package com.syvovik.app.data.remote

data class ConfigResponse(
    val admob_enabled: Boolean?,
    val admob_banner_id: String?,
    val admob_interstitial_id: String?
)
