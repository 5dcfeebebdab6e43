/*
 * Holds a sync reply; only has_shared_contacts is nullable, while status, timestamp and rules are
 * required.
 */
package com.syvovik.app.data.remote

data class SyncResponse(
    val status: String,
    val timestamp: Long,
    val has_shared_contacts: Boolean?,
    val rules: List<ApiCallerId>
)
