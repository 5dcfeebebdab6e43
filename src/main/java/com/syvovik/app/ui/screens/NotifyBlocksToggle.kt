/*
 * Applies the block-notification switch by writing the new value to the Compose state first, then
 * saving it with SessionManager.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.SessionManager

internal class NotifyBlocksToggle(
    private val sessionManager: SessionManager,
    private val notifyBlocks: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        notifyBlocks.value = enabled
        sessionManager.setNotifyBlocks(enabled)
    }
}
