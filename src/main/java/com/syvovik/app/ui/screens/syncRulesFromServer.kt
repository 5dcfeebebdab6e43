/*
 * Replaces the local caller-ID table with the server's rule list, then records when and how many.
 * A bearer header is built only if a token is saved; on a "success" status the table is cleared,
 * refilled, and the time and count go to preferences and the Compose states. Any other status
 * changes nothing, exceptions show a connection toast, and isSyncing is reset in every case.
 */
package com.syvovik.app.ui.screens

import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.LocalCallerId
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.data.remote.ApiClient

suspend fun syncRulesFromServer(context: android.content.Context, lastSyncTime: androidx.compose.runtime.MutableState<String>, dbCount: androidx.compose.runtime.MutableIntState, isSyncing: androidx.compose.runtime.MutableState<Boolean>) {
    try {
        val db = AppDatabase.getDatabase(context)
        val sessionManager = SessionManager(context)
        val token = sessionManager.getAuthToken()
        val authHeader = if (token != null) "Bearer $token" else null
        
        val response = ApiClient.apiService.getUpdates(authHeader, 0L)
        if (response.status == "success") {
            val entities = response.rules.map {
                // Severity "spam" or "high" sets the boolean true; any other value, null included,
                // gives false.
                LocalCallerId(it.phone_number, it.caller_name, it.category_slug, it.severity, it.severity == "spam" || it.severity == "high", it.comment)
            }
            // Clearing before inserting makes this a full replacement, so rules dropped on the
            // server disappear locally.
            db.callerIdDao().clearAll()
            db.callerIdDao().insertAll(entities)
            
            val date = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault()).format(java.util.Date())
            val msg = "${entities.size} règles mises à jour !"
            val prefs = context.getSharedPreferences("SyvoVikStats", android.content.Context.MODE_PRIVATE)
            prefs.edit().putString("last_sync_time", date).apply()
            
            lastSyncTime.value = date
            dbCount.intValue = entities.size
            
            android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        android.widget.Toast.makeText(context, "Erreur de connexion", android.widget.Toast.LENGTH_SHORT).show()
    } finally {
        // In finally, so the caller's syncing flag drops after success, a non-success status or an
        // exception alike.
        isSyncing.value = false
    }
}
