/*
 * Applies the block-hidden-numbers switch: it updates the Compose state the UI reads, then
 * persists the same value through SessionManager.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.SessionManager

internal class BlockHiddenToggle(
    private val sessionManager: SessionManager,
    private val blockHidden: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        blockHidden.value = enabled
        sessionManager.setBlockHiddenNumbers(enabled)
    }
}
