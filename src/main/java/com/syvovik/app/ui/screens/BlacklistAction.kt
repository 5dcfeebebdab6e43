/*
 * Handles confirmation of the blacklist dialog. It hides the dialog, saves the normalized number
 * with the given name and comment to the personal blacklist, and shows a toast. When
 * reportToCommunity is true, it also posts the report to the server with a bearer token, the
 * category, the comment and the device ID. It then logs an analytics event and shows a second
 * toast. The category is used only by this report step.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import android.provider.Settings
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.data.remote.ApiClient
import com.syvovik.app.util.AnalyticsHelper
import com.syvovik.app.utils.PhoneUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BlacklistAction(
    private val coroutineScope: CoroutineScope,
    private val showDialog: MutableState<Boolean>,
    private val context: Context,
    private val log: CallLogEntry,
    private val db: AppDatabase,
) : Function4<String, String, String, Boolean, Unit> {
    override fun invoke(
        name: String,
        category: String,
        comment: String,
        reportToCommunity: Boolean,
    ) {
        showDialog.value = false
        coroutineScope.launch {
            val clean = PhoneUtils.normalizeToE164(context, log.number)
            // The local save runs before any reporting, and the report step cannot undo it, so the
            // number stays blacklisted even when reporting fails or is skipped.
            db.callerIdDao().addToPersonalBlacklist(
                PersonalBlacklist(clean, name = name, note = comment)
            )
            Toast.makeText(context, "Numéro ajouté à la liste noire", Toast.LENGTH_SHORT).show()
            // With reporting off, the work ends after the local save and the first toast.
            if (!reportToCommunity) {
                return@launch
            }
            try {
                // Community reports require a signed-in session
                val token = SessionManager(context).getAuthToken() ?: return@launch
                // Sent so the report carries a device identifier.
                val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                val payload = mapOf(
                    "phone_number" to clean,
                    "name" to name,
                    "category_slug" to category,
                    "comment" to comment,
                    "device_id" to deviceId,
                )
                ApiClient.apiService.reportSpam("Bearer $token", payload)
                AnalyticsHelper.logSpamReported(category)
                Toast.makeText(context, "Signalement envoyé à la communauté !", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any failure in the report step is only printed. The user sees no error toast,
                // and the local blacklist entry remains.
                e.printStackTrace()
            }
        }
    }
}
