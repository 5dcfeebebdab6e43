/*
 * Shows a short toast reporting a caught exception's message.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import android.widget.Toast

internal suspend fun showSyncErrorToast(context: Context, e: Exception) {
    // A null message is shown as the literal text null.
    Toast.makeText(context, "Erreur interne: ${e.message}", Toast.LENGTH_SHORT).show()
}
