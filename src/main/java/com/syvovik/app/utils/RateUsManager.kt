/*
 * Decides when to ask the user to rate the app and stores the answer in a private preferences
 * file. initFirstOpenDate records a start time once; checkAndShowRateUsDialog compares elapsed
 * time with a day delay from the remote config and shows the dialog on the main thread once it has
 * passed. The dialog's buttons write the flags and timestamp the next check reads: rating or
 * refusing ends prompts, postponing restarts the wait.
 */
package com.syvovik.app.utils

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.syvovik.app.data.remote.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RateUsManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("syvovik_rate_us", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_FIRST_OPEN_DATE = "first_open_date"
        private const val KEY_HAS_RATED = "has_rated"
        private const val KEY_RATING_DECLINED = "rating_declined"
    }

    /**
     * Writes only when no timestamp exists, so the original start survives later calls; the check
     * exits early until this has run.
     */
    fun initFirstOpenDate() {
        if (!prefs.contains(KEY_FIRST_OPEN_DATE)) {
            prefs.edit().putLong(KEY_FIRST_OPEN_DATE, System.currentTimeMillis()).apply()
        }
    }

    suspend fun checkAndShowRateUsDialog() {
        if (prefs.getBoolean(KEY_HAS_RATED, false) || prefs.getBoolean(KEY_RATING_DECLINED, false)) {
            return
        }

        val firstOpenDate = prefs.getLong(KEY_FIRST_OPEN_DATE, 0)
        if (firstOpenDate == 0L) return // Should have been initialized

        var daysDelay = 7
        try {
            val config = ApiClient.apiService.getConfig(null)
            // A missing key, a non-string value or non-integer text all fall back to 7 days.
            val delayStr = config["rate_us_days_delay"] as? String
            daysDelay = delayStr?.toIntOrNull() ?: 7
        } catch (e: Exception) {
            // Keep the default delay when the config can't be loaded
        }

        // The Long factors keep this in Long arithmetic, so 7 days gives 604,800,000 ms; a zero or
        // negative delay passes at once.
        val delayMillis = daysDelay * 24L * 60L * 60L * 1000L
        val currentTime = System.currentTimeMillis()

        if ((currentTime - firstOpenDate) >= delayMillis) {
            withContext(Dispatchers.Main) {
                showDialog()
            }
        }
    }

    /**
     * Not cancelable, so the user must choose one of the three buttons.
     */
    private fun showDialog() {
        AlertDialog.Builder(context)
            .setTitle("Vous aimez SyvoVik ?")
            .setMessage("Si vous appréciez notre application, merci de prendre un moment pour nous évaluer sur le Play Store. Votre soutien nous aide énormément !")
            .setPositiveButton("Évaluer maintenant") { dialog, _ ->
                prefs.edit().putBoolean(KEY_HAS_RATED, true).apply()
                val appPackageName = context.packageName
                // Opens the store app through the market URI, falling back to the https listing
                // when no activity handles it.
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (e: ActivityNotFoundException) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
                dialog.dismiss()
            }
            .setNeutralButton("Plus tard") { dialog, _ ->
                // Reset timer for later check
                prefs.edit().putLong(KEY_FIRST_OPEN_DATE, System.currentTimeMillis()).apply()
                dialog.dismiss()
            }
            .setNegativeButton("Non merci") { dialog, _ ->
                prefs.edit().putBoolean(KEY_RATING_DECLINED, true).apply()
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }
}
