/*
 * Hides the tag feedback dialog by setting its shared Compose state flag to false.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissTagFeedbackDialog(
    private val showTagFeedbackDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTagFeedbackDialog.value = false
    }
}
