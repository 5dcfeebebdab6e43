/*
 * Closes the menu and opens the tag feedback dialog, both by setting shared Compose state flags.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseMenuAndShowTagFeedback(
    private val menuExpanded: MutableState<Boolean>,
    private val showTagFeedbackDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        showTagFeedbackDialog.value = true
    }
}
