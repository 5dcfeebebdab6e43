package com.syvovik.app.data.remote

/**
 * whitelist is null, not an empty list, when the key is absent.
 */
data class WhitelistSyncResponse(
    val success: Boolean?,
    val error: String?,
    val whitelist: List<BlacklistItem>?
)
