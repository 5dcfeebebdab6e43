/*
 * Handles the auto-sync contacts switch as a Boolean callback. When it is turned on and
 * READ_CONTACTS is already granted, it enables the setting and starts a contact sync right away.
 * If the permission is missing, it only asks for it, leaving both the switch state and the stored
 * setting unchanged. When it is turned off, it updates the state and the setting but starts
 * nothing.
 */
package com.syvovik.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.syvovik.app.data.local.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AutoSyncContactsToggle(
    private val context: Context,
    private val sessionManager: SessionManager,
    private val coroutineScope: CoroutineScope,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val isAutoSyncContacts: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        if (checked) {
            val hasPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
            if (hasPermission) {
                isAutoSyncContacts.value = true
                sessionManager.setAutoSyncContacts(true)
                // The sync runs in the caller's scope, so it is cancelled along with that scope
                // and does not block the toggle.
                coroutineScope.launch {
                    syncContactsWithBackend(context, sessionManager)
                }
            } else {
                // The sync starts from the permission result callback once granted
                permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
            }
        } else {
            isAutoSyncContacts.value = false
            sessionManager.setAutoSyncContacts(false)
        }
    }
}
