/*
 * Suspending callback for a finished deletion. It shows a short confirmation toast, then passes
 * the captured log entry to onDeleteSuccess.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope

internal class DeleteSuccessNotice(
    private val context: Context,
    private val onDeleteSuccess: (CallLogEntry) -> Unit,
    private val log: CallLogEntry,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, "Supprimé du journal", Toast.LENGTH_SHORT).show()
        onDeleteSuccess(log)
    }
}
