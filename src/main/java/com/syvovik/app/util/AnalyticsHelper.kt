package com.syvovik.app.util

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * Helper for logging custom events to Firebase Analytics.
 */
object AnalyticsHelper {
    /**
     * Resolved once, on first use of this object, and shared by every log call below.
     */
    private val analytics: FirebaseAnalytics = Firebase.analytics

    /**
     * Logs when the user opens the app.
     */
    fun logAppOpen() {
        analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null)
    }

    /**
     * Logs when a call is blocked.
     * @param number The phone number.
     * @param reason The reason for blocking.
     */
    fun logCallBlocked(number: String, reason: String) {
        val bundle = Bundle().apply {
            // The number is sent exactly as the caller passes it; nothing here normalizes it.
            putString("blocked_number", number)
            putString("block_reason", reason)
        }
        analytics.logEvent("call_blocked", bundle)
    }

    /**
     * Logs when a user manually reports a number as spam.
     * @param category The category of spam reported.
     */
    fun logSpamReported(category: String) {
        val bundle = Bundle().apply {
            putString("spam_category", category)
        }
        analytics.logEvent("spam_reported", bundle)
    }

    /**
     * Logs when a user performs a search.
     */
    fun logSearchPerformed() {
        analytics.logEvent(FirebaseAnalytics.Event.SEARCH, null)
    }

    /**
     * Logs when a user completes a premium purchase.
     * @param method The purchase method.
     */
    fun logPremiumPurchased(method: String) {
        val bundle = Bundle().apply {
            // The method string is the only parameter on this purchase event; no amount is
            // attached.
            putString(FirebaseAnalytics.Param.METHOD, method)
        }
        analytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle)
    }

    /**
     * Logs when a user claims rewards.
     * @param points The number of points claimed.
     */
    fun logRewardsClaimed(points: Int) {
        val bundle = Bundle().apply {
            // Points go in the standard VALUE parameter, tagged with the fixed unit "PTS" so they
            // are not read as money.
            putInt(FirebaseAnalytics.Param.VALUE, points)
            putString(FirebaseAnalytics.Param.CURRENCY, "PTS")
        }
        analytics.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, bundle)
    }
}
