package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.PersonalBlacklist

internal class EntryEditAction(
    private val entry: PersonalBlacklist,
    private val editingEntryState: MutableState<Any?>,
    private val showDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingEntryState.value = entry
        showDialogState.value = true
    }
}
