/*
 * Fills a lazy list with one card per personal blacklist entry read from blacklistState. Each card
 * gets a title made of a flag emoji and the number, optional name and note lines, and two actions.
 * The delete action is built from the database, the scope, the context and all three list states.
 * The edit action gets the entry and the two dialog states.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.data.local.PrefixBlacklist
import com.syvovik.app.utils.PhoneUtils
import kotlinx.coroutines.CoroutineScope

internal class BlacklistLazyContent(
    private val blacklistState: MutableState<List<PersonalBlacklist>>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val db: AppDatabase,
    private val prefixListState: MutableState<List<PrefixBlacklist>>,
    private val whitelistState: MutableState<List<PersonalWhitelist>>,
    private val editingEntryState: MutableState<Any?>,
    private val showDialogState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The value is read here, inside the list content, so assigning a new list to
        // blacklistState changes which cards are built.
        val items = blacklistState.value
        lazyColumn.items(items) { entry ->
    val flag = PhoneUtils.getCountryFlagEmoji(context, entry.phoneNumber)
    val title = "$flag ${entry.phoneNumber}"
    // Null and empty names both give no line. A name of only spaces is still shown, because
    // isNullOrEmpty does not trim.
    val info = if (!entry.name.isNullOrEmpty()) "Nom: ${entry.name}" else null
    val note = if (!entry.note.isNullOrEmpty()) "Note: ${entry.note}" else null
    // A new delete action object is built on every composition of this item.
    val onDelete: () -> Unit = EntryRemoveAction(
        coroutineScope = coroutineScope,
        db = db,
        entry = entry,
        context = context,
        blacklistState = blacklistState,
        prefixListState = prefixListState,
        whitelistState = whitelistState,
    )
    // remember keyed on entry keeps the same edit action across recompositions until a different
    // entry value arrives for this item.
    val onEdit = remember(entry) {
        EntryEditAction(entry, editingEntryState, showDialogState)
    }

    FilterCard(
        title = title,
        subtitle1 = info,
        subtitle2 = note,
        addedAt = entry.addedAt,
        isErrorColor = true,
        onDelete = onDelete,
        onEdit = onEdit,
    )
        }
    }
}
