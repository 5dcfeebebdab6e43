/*
 * Screens incoming calls on a background coroutine and decides to allow or block each one through
 * an ordered chain of checks: strict whitelist mode, personal whitelist, hidden-number setting,
 * blocked prefixes, personal blacklist, known spam entries, then unknown-number blocking. The
 * first check that matches decides the outcome. Every blocking branch uses applyBlock for the
 * response flags, records the block through incrementBlockedCount (a SharedPreferences counter
 * plus a database row) and posts a notification if the user enabled that. Each incoming call that
 * reaches the coroutine gets exactly one respondToCall. Settings come from SessionManager; lookups
 * use the normalized number, while stats and notifications keep the raw one.
 */
package com.syvovik.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import androidx.core.app.NotificationCompat
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.BlockedCallStat
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.util.AnalyticsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProCallScreeningService : CallScreeningService() {

    /**
     * IO dispatcher so the database and contacts queries below run off the main thread while the
     * system waits for respondToCall.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO)

    override fun onScreenCall(callDetails: Call.Details) {
        // For a handle like "tel:+33612345678" this yields "+33612345678"; a null handle, as with
        // hidden callers, gives an empty string.
        val phoneNumber = callDetails.handle?.schemeSpecificPart ?: ""
        android.util.Log.d("ProCallScreening", "Incoming call from: $phoneNumber")
        
        // On ne bloque que les appels entrants (pas les sortants, etc.)
        if (callDetails.callDirection != Call.Details.DIRECTION_INCOMING) {
            // Calls that are not incoming return here, and this service sends them no response at
            // all.
            return
        }

        serviceScope.launch {
            val database = AppDatabase.getDatabase(applicationContext)
            // The normalized form is used for every database and contacts lookup. The raw
            // phoneNumber is what goes into stats and notifications. A hidden number stays blank
            // (normalizeToE164 would turn it into "+").
            val normalizedNumber = if (phoneNumber.isBlank()) "" else com.syvovik.app.utils.PhoneUtils.normalizeToE164(applicationContext, phoneNumber)
            val sessionManager = SessionManager(applicationContext)
            
            val response = CallResponse.Builder()

            // Silence or reject, read once before screening starts
            val isSilence = sessionManager.isSilenceCallsEnabled()

            // Shared by every blocking branch: it disallows the call, silences or rejects it
            // depending on the user setting, keeps the call-log entry and suppresses the system
            // notification, since this service posts its own.
            fun applyBlock(builder: CallResponse.Builder): CallResponse.Builder {
                builder.setDisallowCall(true)
                if (isSilence) {
                    builder.setSilenceCall(true)
                } else {
                    builder.setRejectCall(true)
                }
                builder.setSkipCallLog(false) 
                return builder.setSkipNotification(true)
            }

            // Strict mode decides alone, before any other rule is consulted: a whitelisted number
            // is allowed and any number not found is blocked.
            if (sessionManager.isStrictWhitelistEnabled()) {
                if (database.callerIdDao().getPersonalWhitelist(normalizedNumber) != null) {
                    android.util.Log.d("ProCallScreening", "Allowing call from STRICT Whitelist: $normalizedNumber")
                    // Only the disallow and reject flags are set here, so the skip flags keep the
                    // builder's defaults.
                    response.setDisallowCall(false).setRejectCall(false)
                    respondToCall(callDetails, response.build())
                    return@launch
                } else {
                    android.util.Log.d("ProCallScreening", "Blocking call NOT IN STRICT Whitelist: $normalizedNumber")
                    applyBlock(response)
                    incrementBlockedCount(phoneNumber, "Bloqué par Liste Blanche Stricte")
                    if (sessionManager.isNotifyBlocksEnabled()) {
                        showSpamBlockedNotification(phoneNumber, "Rejeté (Mode Strict)", "Non présent dans votre liste blanche")
                    }
                    respondToCall(callDetails, response.build())
                    return@launch
                }
            }

            // Because it runs before the hidden, prefix, blacklist and spam checks, a personal
            // whitelist entry overrides all of them.
            if (normalizedNumber.isNotBlank()) {
                if (database.callerIdDao().getPersonalWhitelist(normalizedNumber) != null) {
                    android.util.Log.d("ProCallScreening", "Allowing number from Personal Whitelist: $normalizedNumber")
                    response.setDisallowCall(false).setRejectCall(false)
                        .setSkipCallLog(false)
                        .setSkipNotification(false)
                    respondToCall(callDetails, response.build())
                    return@launch
                }
            }

            // When this setting is off, a blank number continues into the checks below; it can
            // then reach the unknown-number branch, which only blocks non-blank numbers.
            if (normalizedNumber.isBlank() && sessionManager.isBlockHiddenNumbersEnabled()) {
                android.util.Log.d("ProCallScreening", "Blocking HIDDEN number")
                applyBlock(response)
                incrementBlockedCount(phoneNumber, "Masqué")
                if (sessionManager.isNotifyBlocksEnabled()) {
                    showSpamBlockedNotification("Numéro Masqué", "Appel Masqué/Privé", "Bloqué par vos paramètres")
                }
                respondToCall(callDetails, response.build())
                return@launch
            }

            if (normalizedNumber.isNotBlank()) {
                // A prefix typed in national form (e.g. "0899") is matched against the number's
                // national form.
                val matchedPrefix = database.callerIdDao().getMatchingPrefix(normalizedNumber)
                    ?: com.syvovik.app.utils.PhoneUtils.toNationalForm(applicationContext, normalizedNumber)
                        ?.let { database.callerIdDao().getMatchingPrefix(it) }
                // The E.164 lookup is tried first, and the national-form lookup runs only if it
                // finds nothing and toNationalForm returns non-null.
                if (matchedPrefix != null) {
                    android.util.Log.d("ProCallScreening", "Blocking number by Prefix: ${matchedPrefix.prefix}")
                    applyBlock(response)
                    incrementBlockedCount(phoneNumber, "Préfixe Bloqué")
                    if (sessionManager.isNotifyBlocksEnabled()) {
                        showSpamBlockedNotification(phoneNumber, "Préfixe Bloqué", "Commence par ${matchedPrefix.prefix}")
                    }
                    respondToCall(callDetails, response.build())
                    return@launch
                }
            }

            // Both lookups run before branching, and the blacklist is checked first, so a number
            // in both tables is blocked as blacklisted with the blacklist note.
            val spamNumber = database.callerIdDao().getCallerId(normalizedNumber)
            val blacklistedNumber = database.callerIdDao().getPersonalBlacklist(normalizedNumber)
            
            if (blacklistedNumber != null) {
                android.util.Log.d("ProCallScreening", "Blocking number from Personal Blacklist: $normalizedNumber")
                applyBlock(response)
                incrementBlockedCount(phoneNumber, "Liste Noire Personnelle")
                if (sessionManager.isNotifyBlocksEnabled()) {
                    showSpamBlockedNotification(phoneNumber, "Liste Noire Personnelle", blacklistedNumber.note)
                }
            } else if (spamNumber != null && spamNumber.isBlocked) {
                // A spam entry flagged isBlocked is blocked only if its normalized number is also
                // in the "blocked_spams" set of UserDecisionsPrefs.
                val prefs = applicationContext.getSharedPreferences("UserDecisionsPrefs", MODE_PRIVATE)
                val blockedSpams = prefs.getStringSet("blocked_spams", mutableSetOf()) ?: mutableSetOf()
                
                if (blockedSpams.contains(normalizedNumber)) {
                    android.util.Log.d("ProCallScreening", "Blocking spam number IMMEDIATELY: $normalizedNumber (${spamNumber.callerName})")
                    applyBlock(response)
                    incrementBlockedCount(phoneNumber, spamNumber.categorySlug ?: "Spam")
                    if (sessionManager.isNotifyBlocksEnabled()) {
                        showSpamBlockedNotification(phoneNumber, spamNumber.callerName, spamNumber.comment)
                    }
                } else {
                    // Otherwise the call is let through with the normal call log and notification,
                    // and the coroutine returns early instead of reaching the shared respondToCall
                    // below.
                    android.util.Log.d("ProCallScreening", "Warning spam number (first time): $normalizedNumber (${spamNumber.callerName})")
                    response.setDisallowCall(false).setRejectCall(false).setSkipCallLog(false).setSkipNotification(false)
                    respondToCall(callDetails, response.build())
                    return@launch
                }
            } else if (sessionManager.isBlockUnknownNumbersEnabled()) {
                // isPhoneNumberInContacts returns false when READ_CONTACTS is not granted, so in
                // that case every non-blank number reaching this branch counts as unknown and is
                // blocked.
                val isContact = isPhoneNumberInContacts(applicationContext, normalizedNumber)
                if (!isContact && normalizedNumber.isNotBlank()) {
                    android.util.Log.d("ProCallScreening", "Blocking UNKNOWN number (not in contacts): $normalizedNumber")
                    applyBlock(response)
                    incrementBlockedCount(phoneNumber, "Inconnu")
                    if (sessionManager.isNotifyBlocksEnabled()) {
                        showSpamBlockedNotification(phoneNumber, "Inconnu", "Numéro hors contacts bloqué")
                    }
                } else {
                    android.util.Log.d("ProCallScreening", "Allowing call from: $normalizedNumber")
                    response.setDisallowCall(false).setRejectCall(false).setSkipCallLog(false).setSkipNotification(false)
                }
            } else {
                android.util.Log.d("ProCallScreening", "Allowing call from: $normalizedNumber")
                response.setDisallowCall(false).setRejectCall(false).setSkipCallLog(false).setSkipNotification(false)
            }
            
            // Shared response for the blacklist, blocked-spam, unknown-number and plain allow
            // branches, none of which returned earlier.
            respondToCall(callDetails, response.build())
        }
    }

    /**
     * Suspends only for the database insert. It bumps the "total_blocked_calls" counter in
     * SyvoVikStats, turns a null or blank category into "Spam", logs the event to analytics, then
     * stores a timestamped BlockedCallStat.
     */
    private suspend fun incrementBlockedCount(phoneNumber: String, category: String?) {
        val prefs = applicationContext.getSharedPreferences("SyvoVikStats", MODE_PRIVATE)
        val currentCount = prefs.getInt("total_blocked_calls", 0)
        // apply() writes asynchronously, so the counter update does not wait for disk.
        prefs.edit().putInt("total_blocked_calls", currentCount + 1).apply()

        val database = AppDatabase.getDatabase(applicationContext)
        val finalCategory = if (category.isNullOrBlank()) "Spam" else category
        
        // Log event to analytics
        AnalyticsHelper.logCallBlocked(phoneNumber, finalCategory)
        
        val stat = BlockedCallStat(
            phoneNumber = phoneNumber,
            categorySlug = finalCategory,
            timestamp = System.currentTimeMillis()
        )
        
        // Insert failures are logged and swallowed, so a stats error never prevents the caller
        // from receiving respondToCall.
        try {
            database.statsDao().insertStat(stat)
        } catch (e: Exception) {
            android.util.Log.e("ProCallScreening", "Erreur insertion stats", e)
        }
    }

    /**
     * The hidden-number branch passes a display label instead of a number as phoneNumber, and that
     * label then appears in the message and feeds the notification id.
     */
    private fun showSpamBlockedNotification(phoneNumber: String, callerName: String?, comment: String? = null) {
        val channelId = "spam_blocked_channel"
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channel = NotificationChannel(
            channelId,
            "Appels Bloqués (Spam)",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Notifications pour les appels spam bloqués automatiquement"
        }
        // Creating the channel on every call is allowed by the platform; if the id already exists
        // the channel is kept rather than duplicated.
        notificationManager.createNotificationChannel(channel)

        // The comment line is appended only when a non-blank comment exists, for example a
        // blacklist note or a spam entry's comment.
        val message = if (!comment.isNullOrBlank()) {
            "$phoneNumber ($callerName) a été bloqué automatiquement.\nCommentaire : $comment"
        } else {
            "$phoneNumber ($callerName) a été bloqué automatiquement."
        }

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_alert) // You can use your app's icon here
            .setContentTitle("Appel bloqué : Spam")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        // The id comes from the number's hash, so a new block from the same number replaces its
        // earlier notification instead of stacking a second one.
        notificationManager.notify(phoneNumber.hashCode(), builder.build())
    }

    /**
     * Uses the contacts PhoneLookup filter URI, which matches the given number against stored
     * contact numbers; only the display name column is requested because just the presence of a
     * row matters.
     */
    private fun isPhoneNumberInContacts(context: Context, phoneNumber: String): Boolean {
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return false
        }
        val uri = Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber))
        val cursor = context.contentResolver.query(
            uri,
            arrayOf(android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME),
            null, null, null
        )
        // use closes the cursor on both paths; a null cursor or an empty result falls through to
        // false.
        cursor?.use {
            if (it.moveToFirst()) return true
        }
        return false
    }
}
