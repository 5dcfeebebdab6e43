/*
 * Applies the caller ID display switch: it updates the Compose state, then stores the value
 * through SessionManager so it persists.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.SessionManager

internal class ShowCallerIdToggle(
    private val sessionManager: SessionManager,
    private val showCallerId: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        showCallerId.value = enabled
        sessionManager.setShowCallerId(enabled)
    }
}
