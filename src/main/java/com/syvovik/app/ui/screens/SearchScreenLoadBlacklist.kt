/*
 * Resolves a display name for each personal blacklist entry, trying device contacts first, then
 * the cached caller ID record, then a fixed fallback, and hands the pairs to BlacklistRefresh on
 * the main dispatcher.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

import androidx.compose.runtime.MutableState

import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalBlacklist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadBlacklistWithNames(
    db: AppDatabase,
    context: Context,
    personalBlacklist: MutableState<List<Pair<PersonalBlacklist, String?>>>
) {
    val list = db.callerIdDao().getAllPersonalBlacklist()
    val uiList = list.map { entry ->
        var name: String? = null
        // Look the number up in the device contacts first
        try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(entry.phoneNumber)
            )
            // Only the first matching contact's name is kept, and a null cursor leaves name null.
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0)
                }
            }
        } catch (e: Exception) {
            // Any failure of the lookup is printed and falls through to the cache.
            e.printStackTrace()
        }
        // Also reached when the contact row's name column is null.
        if (name == null) {
            val cachedNumber = db.callerIdDao().getCallerId(entry.phoneNumber)
            name = cachedNumber?.callerName
        }
        // The String? slot is never null here, because of this fallback.
        entry to (name ?: "Inconnu")
    }
    
    // The state is updated only once, after every lookup has finished.
    withContext(Dispatchers.Main) {
        BlacklistRefresh(uiList, personalBlacklist)()
    }
}
