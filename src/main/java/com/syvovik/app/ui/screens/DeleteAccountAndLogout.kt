/*
 * Asks the server to delete the account, then clears the session and calls onLogout when the
 * response reports success; any exception shows a network-error toast.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import android.widget.Toast
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.data.remote.ApiClient

internal suspend fun deleteAccountAndLogout(sessionManager: SessionManager, context: Context, onLogout: () -> Unit) {
    try {
        // With no stored token the function returns silently and shows no toast.
        val token = sessionManager.getAuthToken() ?: return
        val response = ApiClient.apiService.deleteAccount("Bearer $token")
        if (response.status == "success" || response.message == "Account deleted successfully") {
            Toast.makeText(context, "Compte et données supprimés.", Toast.LENGTH_LONG).show()
            sessionManager.clearSession()
            onLogout()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Erreur réseau", Toast.LENGTH_SHORT).show()
    }
}
