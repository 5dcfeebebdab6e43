/*
 * Deletes one prefix entry from the database inside a coroutine on the IO dispatcher, then calls
 * refreshLists with the scope, database, context and all three list states.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.data.local.PrefixBlacklist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PrefixRemoveAction(
    private val coroutineScope: CoroutineScope,
    private val db: AppDatabase,
    private val entry: PrefixBlacklist,
    private val context: Context,
    private val blacklistState: MutableState<List<PersonalBlacklist>>,
    private val prefixListState: MutableState<List<PrefixBlacklist>>,
    private val whitelistState: MutableState<List<PersonalWhitelist>>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, before the removal has finished, and the database work runs off
        // the calling thread.
        coroutineScope.launch(Dispatchers.IO) {
            val dao = db.callerIdDao()
            // Only entry.prefix is used for the removal. If this call throws, the coroutine ends
            // and refreshLists is not reached.
            dao.removePrefixFromBlacklist(entry.prefix)
            refreshLists(
                coroutineScope,
                db,
                context,
                blacklistState,
                prefixListState,
                whitelistState,
            )
        }
    }
}
