/*
 * Applies the silence-calls switch by setting the Compose state for the UI, then persisting the
 * same flag with SessionManager.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.SessionManager

internal class SilenceCallsToggle(
    private val sessionManager: SessionManager,
    private val silenceCalls: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        silenceCalls.value = enabled
        sessionManager.setSilenceCalls(enabled)
    }
}
