/*
 * Handles a one-off contact sync request. If READ_CONTACTS is granted, it launches
 * syncContactsWithBackend in the given scope; otherwise it asks for the permission. Unlike the
 * auto-sync toggle, it never reads or changes the auto-sync setting.
 */
package com.syvovik.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import com.syvovik.app.data.local.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SyncContactsRequest(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val sessionManager: SessionManager
) : () -> Unit {

    override fun invoke() {
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            coroutineScope.launch {
                syncContactsWithBackend(context, sessionManager)
            }
        } else {
            // No sync is started here when permission is missing; invoke returns as soon as the
            // request is launched.
            permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }
}
