/*
 * Callback that opens the dialog by setting the shared showDialog state to true.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowDialogAction(
    private val showDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showDialog.value = true
    }
}
