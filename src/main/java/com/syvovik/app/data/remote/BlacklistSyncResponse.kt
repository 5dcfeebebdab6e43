/*
 * Reply of GET sync/blacklist.php, where blacklist stays null if the key is absent.
 */
package com.syvovik.app.data.remote

data class BlacklistSyncResponse(
    val success: Boolean?,
    val error: String?,
    val blacklist: List<BlacklistItem>?
)
