package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.PersonalBlacklist

internal class EntryEditAction(
    private val entry: PersonalBlacklist,
    private val editingEntryDelegate: MutableState<Any?>,
    private val showDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingEntryDelegate.value = entry
        showDialogDelegate.value = true
    }
}
