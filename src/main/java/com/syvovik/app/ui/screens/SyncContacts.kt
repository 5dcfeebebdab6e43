/*
 * A suspend wrapper that passes the context and session straight to syncContactsWithBackend.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import com.syvovik.app.data.local.SessionManager

internal suspend fun syncContacts(context: Context, sessionManager: SessionManager) {
    syncContactsWithBackend(context, sessionManager)
}
