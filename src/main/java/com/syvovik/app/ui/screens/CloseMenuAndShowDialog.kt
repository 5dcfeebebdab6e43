/*
 * Swaps the open menu for the dialog by clearing the menu flag and then setting the dialog flag.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseMenuAndShowDialog(
    private val menuExpanded: MutableState<Boolean>,
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        showDialog.value = true
    }
}
