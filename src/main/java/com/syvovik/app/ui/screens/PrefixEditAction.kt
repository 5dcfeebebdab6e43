/*
 * Click action that stores the prefix entry as editingEntryState, then sets showDialogState to
 * true.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.PrefixBlacklist

internal class PrefixEditAction(
    private val entry: PrefixBlacklist,
    private val editingEntryState: MutableState<Any?>,
    private val showDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingEntryState.value = entry
        showDialogState.value = true
    }
}
