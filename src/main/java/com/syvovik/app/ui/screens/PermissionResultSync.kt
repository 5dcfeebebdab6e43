/*
 * Wraps the contact sync as a suspend function of a CoroutineScope. It runs inside the coroutine
 * that invokes it and completes before invoke returns.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import com.syvovik.app.data.local.SessionManager
import kotlinx.coroutines.CoroutineScope

// Runs the contact sync after the READ_CONTACTS permission request
internal class PermissionResultSync(
    private val context: Context,
    private val sessionManager: SessionManager
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        syncContactsWithBackend(context, sessionManager)
    }
}
