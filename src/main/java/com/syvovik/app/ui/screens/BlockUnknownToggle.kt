/*
 * Applies the block-unknown-numbers switch: it sets the Compose state so the UI recomposes, then
 * persists the same value through SessionManager.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.SessionManager

internal class BlockUnknownToggle(
    private val sessionManager: SessionManager,
    private val blockUnknown: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        blockUnknown.value = enabled
        sessionManager.setBlockUnknownNumbers(enabled)
    }
}
