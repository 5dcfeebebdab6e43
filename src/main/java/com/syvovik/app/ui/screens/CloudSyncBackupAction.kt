/*
 * Acts as a no-argument function, so the screen can pass it directly as a callback. It requires an
 * auth token, sets the shared syncing and message states, then starts performBackup off the main
 * thread.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Lance une sauvegarde cloud depuis CloudSyncScreen
internal class CloudSyncBackupAction(
    private val sessionManager: SessionManager,
    private val coroutineScope: CoroutineScope,
    private val syncMessage: MutableState<String>,
    private val isSyncing: MutableState<Boolean>,
    private val db: AppDatabase,
    private val updateTime: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val token = sessionManager.getAuthToken()
        // Without a token nothing starts, and isSyncing keeps its previous value.
        if (token == null) {
            syncMessage.value = "Veuillez vous connecter pour sauvegarder."
            return
        }
        isSyncing.value = true
        syncMessage.value = "Sauvegarde en cours..."
        // Both states are set before launching, so the UI shows progress before the IO work
        // begins.
        coroutineScope.launch(Dispatchers.IO) {
            performBackup(token, db, updateTime, syncMessage, isSyncing)
        }
    }
}
