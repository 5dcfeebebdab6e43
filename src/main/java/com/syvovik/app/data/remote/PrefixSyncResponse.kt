/*
 * Wraps a prefix sync reply where success, error and the prefix list may each be null.
 */
package com.syvovik.app.data.remote

data class PrefixSyncResponse(
    val success: Boolean?,
    val error: String?,
    val prefixes: List<PrefixItem>?
)
