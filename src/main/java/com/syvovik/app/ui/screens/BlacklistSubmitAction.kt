/*
 * Handles submission of the blacklist dialog: it closes the dialog, then, in a coroutine, stores
 * the number in the personal blacklist, reloads the list and confirms with a toast. When community
 * reporting is requested and a session token exists, the same details plus the device's Android ID
 * are sent to the spam-report endpoint. Last, for non-premium users with an Activity context, it
 * fetches remote config and may load and show an interstitial ad. The local save happens before
 * either later step, and exceptions in both are caught.
 */
package com.syvovik.app.ui.screens

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.data.remote.ApiClient
import com.syvovik.app.ui.components.InterstitialAdHelper
import com.syvovik.app.util.AnalyticsHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class BlacklistSubmitAction(
    private val coroutineScope: CoroutineScope,
    private val showDialog: MutableState<Boolean>,
    private val db: AppDatabase,
    private val cleanPhone: String,
    private val loadBlacklist: () -> Job,
    private val context: Context
) : (String, String, String, Boolean) -> Unit {

    override fun invoke(
        name: String,
        category: String,
        comment: String,
        reportToCommunity: Boolean
    ) {
        // The dialog is dismissed right away, before the save coroutine runs, so the UI closes
        // even while the database write is still pending.
        showDialog.value = false
        coroutineScope.launch {
            val dao = db.callerIdDao()

            dao.addToPersonalBlacklist(
                PersonalBlacklist(
                    cleanPhone,
                    name = name,
                    note = comment
                )
            )
            // loadBlacklist returns a Job that is not joined, so the toast below may appear before
            // the refreshed list has loaded.
            loadBlacklist()

            Toast.makeText(
                context,
                "Numéro ajouté à la liste noire",
                Toast.LENGTH_SHORT
            ).show()

            if (reportToCommunity) {
                // A failure here, such as a network error from reportSpam, is printed and
                // swallowed; the local blacklist entry is already stored by this point.
                try {
                    val sessionManager = SessionManager(context)
                    val token = sessionManager.getAuthToken()

                    // Reporting needs a logged-in user; without a token only the local entry is kept
                    if (token != null) {
                        val deviceId = Settings.Secure.getString(
                            context.contentResolver,
                            Settings.Secure.ANDROID_ID
                        )
                        val reportData = mapOf(
                            "phone_number" to cleanPhone,
                            "name" to name,
                            "category_slug" to category,
                            "comment" to comment,
                            "device_id" to deviceId
                        )

                        ApiClient.apiService.reportSpam(
                            "Bearer $token",
                            reportData
                        )

                        // Analytics and the success toast run only after reportSpam returns
                        // without throwing.
                        try {
                            AnalyticsHelper.logSpamReported(category)
                            Toast.makeText(
                                context,
                                "Signalement envoyé à la communauté !",
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val activity = context as? Activity
            val sessionManager = SessionManager(context)
            val isPremium = sessionManager.isUserPremium()

            // Ads need an Activity to host them and are shown only to users the session does not
            // mark as premium.
            if (activity != null && !isPremium) {
                val interstitialHelper = InterstitialAdHelper(context)
                var adReady = false

                try {
                    val token = sessionManager.getAuthToken()
                    val bearer = if (token != null) "Bearer $token" else null
                    val config = ApiClient.apiService.getConfig(bearer)
                    // A missing or non-Boolean admob_enabled value counts as disabled.
                    val enabled = config["admob_enabled"] as? Boolean ?: false

                    if (enabled) {
                        // Without a String ad unit id the whole coroutine ends here, so no ad is
                        // loaded or shown.
                        val interstitialId =
                            config["admob_interstitial_id"] as? String
                                ?: return@launch

                        interstitialHelper.loadAd(interstitialId)
                        // Give the interstitial time to load before showing it
                        delay(2000)
                        adReady = true
                    }
                } catch (ignored: Exception) {
                }

                // adReady stays false when ads are disabled or fetching the config throws, so
                // showAd is then skipped.
                if (adReady) {
                    try {
                        interstitialHelper.showAd(activity) { }
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
    }
}
