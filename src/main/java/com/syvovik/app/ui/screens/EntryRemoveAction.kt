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

/**
 * Deletes one blocked number off the main thread, then reloads all three lists.
 */
internal class EntryRemoveAction(
    private val coroutineScope: CoroutineScope,
    private val db: AppDatabase,
    private val entry: PersonalBlacklist,
    private val context: Context,
    private val blacklistState: MutableState<List<PersonalBlacklist>>,
    private val prefixListState: MutableState<List<PrefixBlacklist>>,
    private val whitelistState: MutableState<List<PersonalWhitelist>>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch(Dispatchers.IO) {
            db.callerIdDao().deletePersonalBlacklist(entry)
            refreshLists(coroutineScope, db, context, blacklistState, prefixListState, whitelistState)
        }
    }
}
