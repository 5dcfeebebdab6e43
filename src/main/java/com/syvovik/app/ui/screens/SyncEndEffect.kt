package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState

// Remet l'indicateur de synchronisation à false
internal class SyncEndEffect(
    private val isSyncing: MutableState<Boolean>
) {
    suspend fun run() {
        // Touches only isSyncing; syncMessage keeps its current text.
        isSyncing.value = false
    }
}
