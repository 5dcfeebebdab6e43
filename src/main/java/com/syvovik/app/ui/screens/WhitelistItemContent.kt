/*
 * Draws one whitelist row in a lazy list, turning the indexed entry into a FilterCard with phone
 * number, optional name and note. Its delete callback removes the number from the database off the
 * main thread and then reloads the lists. Its edit callback hands the entry to the shared dialog
 * state.
 */
package com.syvovik.app.ui.screens

import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.PrefixBlacklist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WhitelistItemContent(
    private val items: List<com.syvovik.app.data.local.PersonalWhitelist>,
    private val context: android.content.Context,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val db: com.syvovik.app.data.local.AppDatabase,
    private val blacklist: androidx.compose.runtime.MutableState<List<PersonalBlacklist>>,
    private val prefixList: androidx.compose.runtime.MutableState<List<PrefixBlacklist>>,
    private val whitelist: androidx.compose.runtime.MutableState<List<com.syvovik.app.data.local.PersonalWhitelist>>,
    private val editingEntry: androidx.compose.runtime.MutableState<Any?>,
    private val showDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke(index: Int) {
        // index is the lazy-list position and must lie inside items, which is a list separate from
        // the whitelist state.
        val entry = items[index]
        FilterCard(
            title = "${com.syvovik.app.utils.PhoneUtils.getCountryFlagEmoji(context, entry.phoneNumber)} ${entry.phoneNumber}",
            subtitle1 = if (entry.name.isNullOrEmpty()) null else "Nom: ${entry.name}",
            subtitle2 = if (entry.note.isNullOrEmpty()) null else "Note: ${entry.note}",
            addedAt = entry.addedAt,
            isErrorColor = false,
            onDelete = {
                coroutineScope.launch(Dispatchers.IO) {
                    // The removal runs before the refresh, so the lists are reloaded only after
                    // this number is gone.
                    db.callerIdDao().removeFromPersonalWhitelist(entry.phoneNumber)
                    refreshLists(coroutineScope, db, context, blacklist, prefixList, whitelist)
                }
            },
            onEdit = androidx.compose.runtime.remember(entry) {
                {
                    // The entry is set before the dialog flag, so the dialog already has its entry
                    // when it opens.
                    editingEntry.value = entry
                    showDialog.value = true
                }
            }
        )
    }
}
