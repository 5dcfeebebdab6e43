/*
 * Hides the dialog by setting the shared showDialog state to false.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissDialog(
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDialog.value = false
    }
}
