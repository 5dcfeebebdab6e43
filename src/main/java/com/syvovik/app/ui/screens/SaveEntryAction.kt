/*
 * Saves a dialog's input as a blacklist, prefix or whitelist row, chosen by the selected tab, then
 * closes the dialog and calls refreshLists. The work runs in a coroutine on the IO dispatcher, so
 * invoke returns before the database write finishes. When the row being edited has the type that
 * matches the tab, its original timestamp is kept.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.data.local.PrefixBlacklist
import com.syvovik.app.utils.PhoneUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SaveEntryAction(private val coroutineScope: CoroutineScope, private val context: Context, private val db: AppDatabase, private val selectedTabState: MutableState<Int>, private val editingEntryState: MutableState<Any?>, private val showDialogState: MutableState<Boolean>, private val blacklistState: MutableState<List<PersonalBlacklist>>, private val prefixListState: MutableState<List<PrefixBlacklist>>, private val whitelistState: MutableState<List<PersonalWhitelist>>) : ((String, String, String) -> Unit) {
    override fun invoke(primaryKey: String, name: String, note: String) {
        // The tab index is read inside the coroutine, so a tab change between the call and the
        // start of the coroutine decides which table gets the row.
        coroutineScope.launch(Dispatchers.IO) {
            // Tab 0 is the personal blacklist, 1 the prefix list and 2 the whitelist; any other
            // index saves nothing but still closes the dialog and calls refreshLists.
            when (selectedTabState.value) {
                0 -> {
                    // The editing entry keeps its addedAt only if it is a PersonalBlacklist. For
                    // example, an entry added at 1000 is saved again with 1000, while a new or
                    // mismatched entry gets the current time.
                    val entryToSave = PersonalBlacklist(
                        phoneNumber = PhoneUtils.normalizeToE164(context, primaryKey),
                        addedAt = (editingEntryState.value as? PersonalBlacklist)?.addedAt ?: System.currentTimeMillis(),
                        name = name,
                        note = note
                    )
                    db.callerIdDao().addToPersonalBlacklist(entryToSave)
                }
                1 -> {
                    // Keeps only digits and '+', so "+1 (555)" becomes "+1555".
                    val entryToSave = PrefixBlacklist(
                        prefix = Regex("[^0-9+]").replace(primaryKey, ""),
                        note = note,
                        addedAt = (editingEntryState.value as? PrefixBlacklist)?.addedAt ?: System.currentTimeMillis()
                    )
                    db.callerIdDao().addPrefixToBlacklist(entryToSave)
                }
                2 -> {
                    val entryToSave = PersonalWhitelist(
                        phoneNumber = PhoneUtils.normalizeToE164(context, primaryKey),
                        name = name,
                        note = note,
                        addedAt = (editingEntryState.value as? PersonalWhitelist)?.addedAt ?: System.currentTimeMillis()
                    )
                    db.callerIdDao().addToPersonalWhitelist(entryToSave)
                }
            }
            // This runs only after the DAO call returns, so the dialog stays open until the write
            // is done.
            showDialogState.value = false
            // refreshLists receives the same scope, database and context, plus the three list
            // states the screen shows.
            refreshLists(coroutineScope, db, context, blacklistState, prefixListState, whitelistState)
        }
    }
}
