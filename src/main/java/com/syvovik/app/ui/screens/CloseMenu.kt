/*
 * Collapses the menu by setting the shared menu state to false.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseMenu(
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
    }
}
