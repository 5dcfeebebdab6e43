/*
 * Function object that hides a dialog by setting the shared visibility flag it was given to false.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissDialogAction(private val showDialogState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDialogState.value = false
    }
}
