/*
 * Closes the menu, then in the given coroutine scope normalizes the entry's number, stores it in
 * the personal whitelist with the cached name and a fixed note, and shows a confirmation toast.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.utils.PhoneUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddToWhitelist(
    private val coroutineScope: CoroutineScope,
    private val menuExpanded: MutableState<Boolean>,
    private val context: Context,
    private val log: CallLogEntry,
    private val db: AppDatabase,
) : Function0<Unit> {
    override fun invoke() {
        // Cleared before launching, so the menu closes at once while the insert is still pending.
        menuExpanded.value = false
        coroutineScope.launch {
            val clean = PhoneUtils.normalizeToE164(context, log.number)
            db.callerIdDao()
                .addToPersonalWhitelist(
                    PersonalWhitelist(
                        clean,
                        log.cachedName ?: "",
                        "Ajouté depuis l'historique"
                    )
                )
            Toast.makeText(
                context,
                "Numéro ajouté à la liste blanche",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
