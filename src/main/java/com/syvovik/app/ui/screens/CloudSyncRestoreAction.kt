/*
 * Pulls the signed-in user's cloud blacklist, whitelist and prefix list into the local database
 * when invoked as a no-argument function. It sets the shared Compose states isSyncing and
 * syncMessage before launching, then does the network calls and database writes on the IO
 * dispatcher. The three lists are requested one after another, and each is written only if its
 * response reports success and carries a non-null list. Then the success or error effect, followed
 * by the end effect, runs on the main dispatcher.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.data.local.PrefixBlacklist
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.data.remote.ApiClient
import com.syvovik.app.utils.PhoneUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CloudSyncRestoreAction(
    private val sessionManager: SessionManager,
    private val coroutineScope: CoroutineScope,
    private val syncMessage: MutableState<String>,
    private val isSyncing: MutableState<Boolean>,
    private val context: Context,
    private val db: AppDatabase,
    private val updateTime: (String) -> Unit,
    private val localBlacklistCount: MutableIntState,
    private val localWhitelistCount: MutableIntState
) : () -> Unit {
    override fun invoke() {
        val token = sessionManager.getAuthToken()
        // A missing token returns before isSyncing is set, so no progress state is left on.
        if (token == null) {
            syncMessage.value = "Veuillez vous connecter pour restaurer."
            return
        }
        // Both states are set before the coroutine starts, so the progress message shows before
        // any network call begins.
        isSyncing.value = true
        syncMessage.value = "Restauration en cours..."

        coroutineScope.launch(Dispatchers.IO) {
            try {
                // Blacklist
                val blRes = ApiClient.apiService.getCloudBlacklist("Bearer $token")
                // A null success counts as failure, and a failed list is skipped without stopping
                // the requests for the later lists.
                if (blRes.success == true && blRes.blacklist != null) {
                    blRes.blacklist.forEach { bl ->
                        val safeNum = if (bl.phone_number.startsWith("+")) bl.phone_number else "+${bl.phone_number}"
                        val formattedNum = PhoneUtils.normalizeToE164(context, safeNum)
                        db.callerIdDao().addMissingToPersonalBlacklist(
                            PersonalBlacklist(
                                phoneNumber = formattedNum,
                                addedAt = System.currentTimeMillis()
                            )
                        )
                    }
                }

                // Whitelist
                val wlRes = ApiClient.apiService.getCloudWhitelist("Bearer $token")
                if (wlRes.success == true && wlRes.whitelist != null) {
                    wlRes.whitelist.forEach { wl ->
                        val safeNum = if (wl.phone_number.startsWith("+")) wl.phone_number else "+${wl.phone_number}"
                        val formattedNum = PhoneUtils.normalizeToE164(context, safeNum)
                        db.callerIdDao().addMissingToPersonalWhitelist(
                            PersonalWhitelist(
                                phoneNumber = formattedNum,
                                addedAt = System.currentTimeMillis()
                            )
                        )
                    }
                }

                // Prefixes
                val plRes = ApiClient.apiService.getCloudPrefixes("Bearer $token")
                // Prefixes are stored exactly as received, with no plus sign or E.164 step as for
                // the numbers.
                if (plRes.success == true && plRes.prefixes != null) {
                    plRes.prefixes.forEach { pl ->
                        db.callerIdDao().addMissingPrefixToBlacklist(
                            PrefixBlacklist(
                                prefix = pl.prefix,
                                addedAt = System.currentTimeMillis()
                            )
                        )
                    }
                }

                // This is reached only if all three fetches and their writes finish without
                // throwing.
                withContext(Dispatchers.Main) {
                    RestoreSuccessEffect(updateTime, coroutineScope, db, localBlacklistCount, localWhitelistCount, syncMessage).run()
                }
            } catch (_: Exception) {
                // Any exception from the requests or the database lands here, and rows written
                // earlier in this run are not undone here.
                withContext(Dispatchers.Main) { RestoreErrorEffect(syncMessage).run() }
            } finally {
                // The finally block runs after success and failure alike, so the end effect always
                // gets isSyncing.
                withContext(Dispatchers.Main) { SyncEndEffect(isSyncing).run() }
            }
        }
    }
}
