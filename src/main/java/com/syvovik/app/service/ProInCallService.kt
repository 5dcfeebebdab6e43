/*
 * Handles each call the telecom system hands to this in-call service. The call is stored in
 * CallManager, watched through a state callback, and announced with a high-priority, ongoing,
 * full-screen notification that carries answer and reject actions. The notification text comes
 * from the local caller-ID table first; when there is no local entry, an online lookup may replace
 * it. An incoming call that ends without becoming active, within a short duration, is reported to
 * the server as spam in the background. When a call is removed, CallManager is cleared and the
 * shared notification is cancelled.
 */
package com.syvovik.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telecom.Call
import android.telecom.InCallService
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProInCallService : InCallService() {

    /**
     * Registers the callback, builds the intents and starts a coroutine for the lookups, then
     * returns without waiting, so the notification appears only once the local query has finished.
     */
    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        Log.d("ProInCallService", "Call Added: ${call.details.handle}")
        
        // Save the ongoing call to the manager
        CallManager.setCall(call)

        // Creation time is the start point for the duration measured at disconnect, so time spent
        // ringing counts toward it.
        val callCreationTime = call.details.creationTimeMillis
        // Captured by this call's own callback and set once the call reaches ACTIVE; each added
        // call gets its own flag.
        var wasActivated = false

        // Listen to call state changes (e.g. DISCONNECTED, RINGING, ACTIVE)
        call.registerCallback(object : Call.Callback() {
            override fun onStateChanged(call: Call, state: Int) {
                super.onStateChanged(call, state)
                Log.d("ProInCallService", "Call state changed: $state")
                
                // Update current call
                CallManager.setCall(call)
                
                if (state == Call.STATE_ACTIVE) {
                    wasActivated = true
                }
                
                // CallManager is cleared here at disconnect and again in onCallRemoved.
                if (state == Call.STATE_DISCONNECTED) {
                    CallManager.setCall(null)
                    val callEndTime = System.currentTimeMillis()
                    // For example, a call created at 10000 ms and disconnected at 12500 ms gives
                    // 2500, which falls inside 1..3500; a result of 0 or less is never reported.
                    val durationMs = callEndTime - callCreationTime
                    
                    // Detection Ping Call: an incoming call that was never activated and lasted less than 3.5s
                    if (!wasActivated && call.details.callDirection == Call.Details.DIRECTION_INCOMING && durationMs in 1..3500) {
                        // The scheme-specific part of the handle is what follows the scheme;
                        // without a handle it is empty, and the blank check below stops the
                        // report.
                        val phoneNumber = call.details.handle?.schemeSpecificPart ?: ""
                        if (phoneNumber.isNotBlank()) {
                            Log.d("ProInCallService", "Ping Call détecté pour $phoneNumber (durée $durationMs ms)")
                            
                            // GlobalScope is not tied to the service, so the report can finish
                            // after the call has been removed.
                            GlobalScope.launch(Dispatchers.IO) {
                                try {
                                    val sessionManager = com.syvovik.app.data.local.SessionManager(applicationContext)
                                    // Without a saved token the report is skipped without any log
                                    // entry.
                                    val token = sessionManager.getAuthToken() ?: return@launch
                                    
                                    // Report to server automatically
                                    val reportData = mapOf(
                                        "phone_number" to phoneNumber,
                                        "country_code" to "UNK",
                                        "device_id" to "ANDROID_DEVICE",
                                        "name" to "Spam (Ping Call)",
                                        "category_slug" to "telemarketing",
                                        "comment" to "Ping Call (Arnaque Wangiri) détecté automatiquement"
                                    )
                                    // Every field except phone_number is fixed, so all ping-call
                                    // reports carry the same name, category and comment.
                                    com.syvovik.app.data.remote.ApiClient.apiService.reportSpam("Bearer $token", reportData)
                                    Log.d("ProInCallService", "Ping Call signalé automatiquement.")
                                    
                                } catch (e: Exception) {
                                    // Failures, network errors included, are only logged and never
                                    // retried.
                                    Log.e("ProInCallService", "Erreur lors du signalement Ping Call: ${e.message}")
                                }
                            }
                        }
                    }
                }
            }
        })

        // Launch CallActivity Full-Screen intent
        val intent = Intent(this, Class.forName("com.syvovik.app.ui.CallActivity")).apply {
            // NEW_TASK is required to start an activity from a service context; SINGLE_TOP with
            // CLEAR_TOP reuses an existing CallActivity instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("PHONE_NUMBER", call.details.handle?.schemeSpecificPart ?: "Inconnu")
        }

        // Request codes 0, 1 and 2 keep the three PendingIntents distinct, and FLAG_UPDATE_CURRENT
        // gives the same-code intent the latest extras, such as the current number.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = "incoming_call_channel"
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Creating a channel that already exists does not reset the user's settings for it, so
        // repeating this on every call is harmless.
        val channel = NotificationChannel(channelId, "Appels Entrants", NotificationManager.IMPORTANCE_HIGH)
        notificationManager.createNotificationChannel(channel)

        // Buttons to answer and reject
        val answerIntent = Intent(this, CallActionReceiver::class.java).apply {
            action = CallActionReceiver.ACTION_ANSWER
        }
        // The answer and reject intents differ only in action and request code; both are delivered
        // to CallActionReceiver.
        val answerPendingIntent = PendingIntent.getBroadcast(
            this, 1, answerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val rejectIntent = Intent(this, CallActionReceiver::class.java).apply {
            action = CallActionReceiver.ACTION_REJECT
        }
        val rejectPendingIntent = PendingIntent.getBroadcast(
            this, 2, rejectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // When there is no handle, "Inconnu" is what gets normalized and shown.
        val phoneNumber = call.details.handle?.schemeSpecificPart ?: "Inconnu"

        GlobalScope.launch(Dispatchers.IO) {
            // 1. Check local database
            val db = com.syvovik.app.data.local.AppDatabase.getDatabase(applicationContext)
            
            // Normalize number to E.164
            val cleanNumber = com.syvovik.app.utils.PhoneUtils.normalizeToE164(applicationContext, phoneNumber)

            // The lookup is keyed by the normalized number, so stored entries only match if they
            // were saved in the same form.
            val localEntry = db.callerIdDao().getCallerId(cleanNumber)
            // A blocked entry gets the spam title. A blank callerName falls back to the raw
            // number; for example, an entry with name "" shows the number itself.
            var title = if (localEntry != null && localEntry.isBlocked) "🚨 Spam Détecté" else "Appel Entrant"
            var text = localEntry?.callerName?.ifBlank { null } ?: phoneNumber

            val loadedNotification = NotificationCompat.Builder(this@ProInCallService, channelId)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pendingIntent, true)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_menu_call, "Répondre", answerPendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Refuser", rejectPendingIntent)
                .build()
            
            // Every call shares ID 1001, so a new call replaces the previous call's notification,
            // and onCallRemoved cancels it by the same ID. Posted on the main thread, where
            // onCallRemoved runs, and only while the call has not ended.
            withContext(Dispatchers.Main) { if (call.state != Call.STATE_DISCONNECTED) notificationManager.notify(1001, loadedNotification) }

            // Any local entry, blocked or not, ends the work here, so the server is never queried
            // for known numbers.
            if (localEntry != null) {
                return@launch
            }

            // 2. If unknown locally, try the online lookup
            try {
                val sessionManager = com.syvovik.app.data.local.SessionManager(applicationContext)
                // The token is optional; without one the lookup is sent with a null Authorization
                // value.
                val token = sessionManager.getAuthToken()
                val response = com.syvovik.app.data.remote.ApiClient.apiService.lookupNumber(
                    if (token != null) "Bearer $token" else null,
                    cleanNumber
                )

                // The notification is replaced only when the server supplies a name or a spam
                // flag; a null is_spam counts as false.
                if (response.caller_name.isNullOrBlank() && !(response.is_spam == true)) {
                    // If API returns nothing relevant, keep the current notification
                    return@launch
                }

                // For example, is_spam true with a blank caller_name gives the spam title and the
                // raw number as text.
                title = if (response.is_spam == true) "🚨 Spam Détecté" else "Appel Entrant"
                text = response.caller_name?.ifBlank { null } ?: phoneNumber

                val updatedNotification = NotificationCompat.Builder(this@ProInCallService, channelId)
                    .setSmallIcon(android.R.drawable.ic_menu_call)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setFullScreenIntent(pendingIntent, true)
                    .setOngoing(true)
                    .addAction(android.R.drawable.ic_menu_call, "Répondre", answerPendingIntent)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Refuser", rejectPendingIntent)
                    .build()

                // Uses the same ID and guard as the first post, so it replaces the local-based
                // notification in place.
                withContext(Dispatchers.Main) { if (call.state != Call.STATE_DISCONNECTED) notificationManager.notify(1001, updatedNotification) }

            } catch (e: Exception) {
                // On failure, the notification built from the local lookup stays as it is.
                Log.e("ProInCallService", "Erreur lors de la recherche annuaire", e)
            }
        }
    }

    /**
     * Clears the stored call and cancels notification 1001, which all calls share.
     */
    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        Log.d("ProInCallService", "Call Removed")
        CallManager.setCall(null)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(1001)
    }
}
