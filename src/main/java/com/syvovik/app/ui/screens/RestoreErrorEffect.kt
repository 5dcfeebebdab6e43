/*
 * Replaces the shared status message with a restore-failure text; no other state changes.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState

// Signale l'échec d'une restauration
internal class RestoreErrorEffect(
    private val syncMessage: MutableState<String>
) {
    suspend fun run() {
        syncMessage.value = "Erreur lors de la restauration."
    }
}
