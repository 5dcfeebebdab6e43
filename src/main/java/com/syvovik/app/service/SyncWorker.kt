/*
 * Pulls community caller rules from the server into the local Room caller table, notifies the user
 * when some of those numbers were new, and, when a session token exists, exchanges the personal
 * blacklist, whitelist and prefix list with the cloud. doWork runs every step in a fixed order:
 * rules fetch and insert, then for each personal list a push of local entries followed by a pull
 * of cloud entries. A failure in the rules fetch or the rules insert makes the whole run retry.
 * Each cloud push or pull has its own catch, so a failure there is logged and the next step still
 * runs.
 */
package com.syvovik.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.LocalCallerId
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.data.local.PrefixBlacklist
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.data.remote.ApiClient
import com.syvovik.app.utils.PhoneUtils

/**
 * WorkManager worker whose doWork runs as a suspending coroutine, so the API and DAO calls inside
 * it are made sequentially within one run.
 */
class SyncWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        try {
            Log.d("SyncWorker", "Starting synchronization...")
            
            val sessionManager = SessionManager(applicationContext)
            val authToken = sessionManager.getAuthToken()
            // Without a session the rules request is still sent, with a null header value instead
            // of a bearer string.
            val bearerToken = if (authToken != null) "Bearer $authToken" else null

            // 1. Fetch caller rules from cloud
            val response = ApiClient.apiService.getUpdates(bearerToken, 0L)
            // Any status other than "success" ends the run with retry before the database is
            // touched, so WorkManager schedules the work again.
            if (response.status != "success") {
                Log.e("SyncWorker", "API returned status: ${response.status}")
                return Result.retry()
            }

            val db = AppDatabase.getDatabase(applicationContext)
            // Rules are mapped next, and isBlocked is true only for severity "high" or "spam", so
            // a "medium" rule is stored but not marked blocked.
            val dao = db.callerIdDao()

            // 2. Map server rules to local entities
            val localRules = response.rules.map { apiRule ->
                LocalCallerId(
                    phoneNumber = apiRule.phone_number,
                    callerName = apiRule.caller_name,
                    categorySlug = apiRule.category_slug,
                    severity = apiRule.severity,
                    isBlocked = apiRule.severity == "high" || apiRule.severity == "spam",
                    comment = apiRule.comment
                )
            }

            // 3. Save into Room database
            if (localRules.isNotEmpty()) {
                // Only numbers that the phone did not hold yet count as added.
                val addedCount = localRules.count { dao.getCallerId(it.phoneNumber) == null }
                // The count must run before insertAll, since afterwards every number would already
                // be stored and the count would be zero; with 5 rules of which 2 are already
                // stored, addedCount is 3.
                dao.insertAll(localRules)
                // The logged figure is every received rule, including ones that were already
                // stored, so it can be larger than the count shown in the notification.
                Log.d("SyncWorker", "Successfully synced ${localRules.size} rules into local database.")

                // Notify user of the synced community spam rules
                if (addedCount > 0) showCommunitySyncNotification(applicationContext, addedCount)
            }

            // --- SYNCHRONISATION BIDIRECTIONNELLE CLOUD ---
            if (authToken == null) return Result.success()

            // A. Blacklist
            val localBlacklist = dao.getAllPersonalBlacklist().map { it.phoneNumber }
            // Each push is skipped for an empty local list and sits in its own try, so a failed
            // push does not stop the pull that follows.
            if (localBlacklist.isNotEmpty()) {
                try {
                    // bearerToken is non-null here because the early return above exits whenever
                    // authToken is null.
                    ApiClient.apiService.pushCloudBlacklist(bearerToken!!, mapOf("numbers" to localBlacklist))
                } catch (e: Exception) { Log.e("SyncWorker", "Error pushing blacklist", e) }
            }

            try {
                // Cloud numbers lacking a leading plus get one before E.164 normalization, so
                // "15551234567" is passed on as "+15551234567", which keeps pulled entries in the
                // same form as the ones stored on the phone.
                val cloudBlacklistRes = ApiClient.apiService.getCloudBlacklist(bearerToken!!)
                if (cloudBlacklistRes.success == true && cloudBlacklistRes.blacklist != null) {
                    cloudBlacklistRes.blacklist.forEach { cloudItem ->
                        val normalizedCloudNum = PhoneUtils.normalizeToE164(
                            applicationContext,
                            if (cloudItem.phone_number.startsWith("+")) cloudItem.phone_number else "+${cloudItem.phone_number}"
                        )
                        // A pulled number that the phone lacks gets the current time as addedAt,
                        // not a time from the cloud. One already stored is left as it is.
                        dao.addMissingToPersonalBlacklist(
                            PersonalBlacklist(
                                phoneNumber = normalizedCloudNum,
                                addedAt = System.currentTimeMillis()
                            )
                        )
                    }
                }
            } catch (e: Exception) { Log.e("SyncWorker", "Error pulling blacklist", e) }

            // B. Whitelist
            val localWhitelist = dao.getAllPersonalWhitelist().map { it.phoneNumber }
            // The whitelist follows the same push-then-pull sequence as the blacklist, with its
            // own error handling.
            if (localWhitelist.isNotEmpty()) {
                try {
                    ApiClient.apiService.pushCloudWhitelist(bearerToken!!, mapOf("numbers" to localWhitelist))
                } catch (e: Exception) { Log.e("SyncWorker", "Error pushing whitelist", e) }
            }

            try {
                val cloudWhitelistRes = ApiClient.apiService.getCloudWhitelist(bearerToken!!)
                if (cloudWhitelistRes.success == true && cloudWhitelistRes.whitelist != null) {
                    cloudWhitelistRes.whitelist.forEach { cloudItem ->
                        val normalizedCloudNum = PhoneUtils.normalizeToE164(
                            applicationContext,
                            if (cloudItem.phone_number.startsWith("+")) cloudItem.phone_number else "+${cloudItem.phone_number}"
                        )
                        // As with the blacklist pull, the entry only fills a gap and takes the
                        // current time as addedAt.
                        dao.addMissingToPersonalWhitelist(
                            PersonalWhitelist(
                                phoneNumber = normalizedCloudNum,
                                addedAt = System.currentTimeMillis()
                            )
                        )
                    }
                }
            } catch (e: Exception) { Log.e("SyncWorker", "Error pulling whitelist", e) }

            // C. Préfixes
            val localPrefixes = dao.getAllPrefixBlacklist().map { it.prefix }
            if (localPrefixes.isNotEmpty()) {
                try {
                    ApiClient.apiService.pushCloudPrefixes(bearerToken!!, mapOf("prefixes" to localPrefixes))
                } catch (e: Exception) { Log.e("SyncWorker", "Error pushing prefixes", e) }
            }

            try {
                // Prefixes are stored exactly as received, with no plus added and no
                // normalization, unlike the two number lists.
                val cloudPrefixesRes = ApiClient.apiService.getCloudPrefixes(bearerToken!!)
                if (cloudPrefixesRes.success == true && cloudPrefixesRes.prefixes != null) {
                    cloudPrefixesRes.prefixes.forEach { cloudItem ->
                        dao.addMissingPrefixToBlacklist(
                            PrefixBlacklist(
                                prefix = cloudItem.prefix,
                                addedAt = System.currentTimeMillis()
                            )
                        )
                    }
                }
            } catch (e: Exception) { Log.e("SyncWorker", "Error pulling prefixes", e) }

            // Success is returned even when some cloud push or pull failed, since those errors
            // were caught and logged where they happened.
            return Result.success()
        } catch (e: Exception) {
            // This catch covers failures outside the per-list blocks, such as the session lookup,
            // the rules request, the database access and the rules insert, and requests a retry.
            Log.e("SyncWorker", "Error during sync", e)
            return Result.retry()
        }
    }

    /**
     * Posts the community sync notification, registering its channel first, because a notification
     * needs its channel to exist.
     */
    private fun showCommunitySyncNotification(context: Context, count: Int) {
        val channelId = "community_sync_channel"
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val name = "Synchronisation Communautaire"
        val descriptionText = "Notifications lors de la mise à jour des spams communautaires"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(channelId, name, importance).apply {
            description = descriptionText
        }
        // Calling this on every sync is allowed, because the system keeps an already existing
        // channel with this ID instead of adding a second one.
        notificationManager.createNotificationChannel(channel)

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Bouclier mis à jour 🛡️")
            .setContentText("$count numéros spam ont été ajoutés grâce à la communauté !")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        // The fixed ID 1001 makes a later sync replace the earlier notification rather than add
        // another one.
        notificationManager.notify(1001, builder.build())
    }
}
