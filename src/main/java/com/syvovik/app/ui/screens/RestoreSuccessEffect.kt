/*
 * Runs after a successful restore: it passes the key last_restore_time to updateTime, then
 * refreshes the local blacklist and whitelist counts through refreshStats, and finally sets a
 * success message.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.AppDatabase
import kotlinx.coroutines.CoroutineScope

// Après une restauration réussie : horodatage, statistiques locales et message
internal class RestoreSuccessEffect(
    private val updateTime: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val db: AppDatabase,
    private val localBlacklistCount: MutableIntState,
    private val localWhitelistCount: MutableIntState,
    private val syncMessage: MutableState<String>
) {
    suspend fun run() {
        updateTime("last_restore_time")
        refreshStats(coroutineScope, db, localBlacklistCount, localWhitelistCount)
        // The success text is set only after both preceding calls return.
        syncMessage.value = "Restauration réussie !"
    }
}
