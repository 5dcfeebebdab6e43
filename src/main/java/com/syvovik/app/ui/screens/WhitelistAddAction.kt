/*
 * Adds the searched number to the personal whitelist from a coroutine, using the looked-up caller
 * name when present, then confirms with a toast.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.data.remote.LookupResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WhitelistAddAction(
    private val coroutineScope: CoroutineScope,
    private val db: AppDatabase,
    private val cleanPhone: String,
    private val context: Context,
    private val searchResult: MutableState<LookupResponse?>
) : () -> Unit {

    override fun invoke() {
        coroutineScope.launch {
            val dao = db.callerIdDao()
            // Falls back to an empty name when there is no lookup result or it has no caller_name.
            val name = searchResult.value?.caller_name ?: ""

            dao.addToPersonalWhitelist(
                PersonalWhitelist(
                    cleanPhone,
                    name,
                    "Ajouté depuis la recherche"
                )
            )

            // The toast is shown only after the DAO call returns, so it follows the stored entry.
            Toast.makeText(
                context,
                "Numéro ajouté à la liste blanche",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
