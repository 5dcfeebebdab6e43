/*
 * Builds the whitelist tab's lazy-column body as a plain function object, so it can be passed
 * wherever a LazyListScope.() -> Unit is expected. Invoking it adds one row per whitelist entry.
 * Each row's content type comes from WhitelistContentTypeAt and its body from
 * WhitelistItemContent, and both are built over the same list. Each row body also gets the
 * blacklist, prefix list, whitelist, editing-entry and dialog states, so a row can change any of
 * them.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.data.local.PrefixBlacklist
import kotlinx.coroutines.CoroutineScope

/**
 * Lazy-column content for the whitelist tab. Each row gets every list state and the dialog flags,
 * not just the whitelist.
 */
internal class WhitelistListContent(
    private val whitelistState: MutableState<List<PersonalWhitelist>>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val db: AppDatabase,
    private val blacklistState: MutableState<List<PersonalBlacklist>>,
    private val prefixListState: MutableState<List<PrefixBlacklist>>,
    private val editingEntryState: MutableState<Any?>,
    private val showDialogState: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    /**
     * Runs on each pass that builds the lazy list, so every read of whitelistState happens here
     * and not when the object is constructed.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // Read once, so the item count, the keys and the row content all index the same whitelist
        // snapshot.
        val items = whitelistState.value
        // The arguments are the row count, a null key (so the library keys rows by their
        // position), a content type looked up by index, and the row composable.
        lazyColumn.items(
            items.size,
            null,
            WhitelistContentTypeAt(
                contentType = WhitelistContentType,
                items = items
            ),
        composableLambdaInstance(
            -632812321, true,
            WhitelistItemContent(
                items = items,
                context = context,
                coroutineScope = coroutineScope,
                db = db,
                blacklist = blacklistState,
                prefixList = prefixListState,
                whitelist = whitelistState,
                editingEntry = editingEntryState,
                showDialog = showDialogState
            ),
        ) as @Composable LazyItemScope.(Int) -> Unit,
        )
    }
}
