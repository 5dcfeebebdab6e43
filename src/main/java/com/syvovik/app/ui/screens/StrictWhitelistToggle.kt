/*
 * Applies the strict whitelist switch: the Compose state changes first for the UI, then
 * SessionManager stores the value as the strict whitelist setting.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.SessionManager

internal class StrictWhitelistToggle(
    private val sessionManager: SessionManager,
    private val strictWhitelist: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        strictWhitelist.value = enabled
        sessionManager.setStrictWhitelistEnabled(enabled)
    }
}
