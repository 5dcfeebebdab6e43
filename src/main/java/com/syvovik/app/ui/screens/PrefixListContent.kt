/*
 * Builds the lazy-list rows for prefix blacklist entries. Invoking it with a LazyListScope adds
 * one FilterCard per prefix. Deleting a row goes to PrefixRemoveAction and editing goes to
 * PrefixEditAction, and both work on the shared list, dialog and editing states passed in.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.data.local.PrefixBlacklist

class PrefixListContent(
    private val prefixList: androidx.compose.runtime.MutableState<List<PrefixBlacklist>>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val db: com.syvovik.app.data.local.AppDatabase,
    private val context: Context,
    private val blacklist: androidx.compose.runtime.MutableState<List<PersonalBlacklist>>,
    private val whitelist: androidx.compose.runtime.MutableState<List<PersonalWhitelist>>,
    private val editingEntry: androidx.compose.runtime.MutableState<Any?>,
    private val showDialog: androidx.compose.runtime.MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The list is read once per call, and every row indexes into this snapshot, so changes to
        // prefixList appear only when the list content is built again.
        val entries = prefixList.value

        lazyColumn.items(
            count = entries.size,
            key = null,
            contentType = PrefixContentTypeAt(PrefixContentType, entries)
        ) {
            val entry = entries[it]
            // remember(entry) keeps the same edit action while the entry is unchanged, so the card
            // gets a stable callback across recompositions.
            FilterCard(
                title = "Commence par: ${entry.prefix}",
                subtitle1 = if (entry.note.isNullOrEmpty()) null else "Note: ${entry.note}",
                subtitle2 = null,
                addedAt = entry.addedAt,
                isErrorColor = true,
                onDelete = PrefixRemoveAction(coroutineScope, db, entry, context, blacklist, prefixList, whitelist),
                onEdit = remember(entry) { PrefixEditAction(entry, editingEntry, showDialog) }
            )
        }
    }
}
