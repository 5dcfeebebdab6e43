/*
 * Wraps a contact sync reply where success, error and contacts may each be null.
 */
package com.syvovik.app.data.remote

data class ContactsSyncResponse(
    val success: Boolean?,
    val error: String?,
    val contacts: List<ContactSyncItem>?
)
