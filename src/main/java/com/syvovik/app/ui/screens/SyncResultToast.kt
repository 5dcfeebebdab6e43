/*
 * Turns a sync ApiResponse into a short toast.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import android.widget.Toast
import com.syvovik.app.data.remote.ApiResponse
import kotlinx.coroutines.CoroutineScope

internal class SyncResultToast(
    private val response: ApiResponse,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Either field can signal success: success == true, or status "success". A null success
        // with any other status falls to the message branch, and a null message shows the fallback
        // text.
        if (response.success == true || response.status == "success") {
            Toast.makeText(context, "Contacts sauvegardés dans le Cloud", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, response.message ?: "Erreur serveur", Toast.LENGTH_SHORT).show()
        }
    }
}
