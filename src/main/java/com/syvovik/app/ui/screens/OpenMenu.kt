/*
 * Expands the menu by setting the shared menuExpanded state to true.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenMenu(
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = true
    }
}
