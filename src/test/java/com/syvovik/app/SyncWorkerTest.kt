/*
 * Runs SyncWorker's doWork directly through TestListenableWorkerBuilder against StubApi.server,
 * seeding the server through ApiClient and the phone through the DAO, then comparing both sides
 * after a run. Three cases are covered: community rules written to the caller-id table along with
 * a count notification, a two-way merge of the personal lists for a signed-in user, and a retry
 * result when the server refuses. DAO calls run on Dispatchers.IO, and server state is read and
 * written under the server's lock.
 */
package com.syvovik.app

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.data.local.PrefixBlacklist
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.data.remote.ApiClient
import com.syvovik.app.service.SyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SyncWorker run as WorkManager runs it, against the stand-in API. */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @get:Rule val host = HostRule()
    private val dao get() = AppDatabase.getDatabase(host.context).callerIdDao()
    /**
     * Running on Dispatchers.IO keeps Room queries off the test thread.
     */
    private fun <T> db(block: suspend () -> T) = runBlocking(Dispatchers.IO) { block() }
    /**
     * Each call builds a new worker for the host context and runs doWork once, returning its
     * Result.
     */
    private fun work() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(host.context).build().doWork() }
    private fun register(email: String) = runBlocking {
        ApiClient.apiService.register(mapOf("email" to email, "password" to "secret123")).token!!
    }

    @Test fun communityRulesAreStored() {
        val bearer = "Bearer " + register("sync-rules@test.fr")
        runBlocking {
            // Three reports for one number against one bare report for another; the run stores the
            // first as high severity and blocked, and the second as low and not blocked.
            repeat(3) { ApiClient.apiService.reportSpam(bearer, mapOf("phone_number" to "+33677700001", "name" to "Arnaque CPF", "category_slug" to "scam")) }
            ApiClient.apiService.reportSpam(bearer, mapOf("phone_number" to "+33677700002"))
        }
        assertEquals(Result.success(), work())
        val high = db { dao.getCallerId("+33677700001") }!!
        assertEquals(listOf("Arnaque CPF", "scam", "high", true), listOf(high.callerName, high.categorySlug, high.severity, high.isBlocked))
        val low = db { dao.getCallerId("+33677700002") }!!
        assertEquals(listOf("low", false), listOf(low.severity, low.isBlocked))
        // the notification counts the numbers new on the phone, and a run that adds none posts none
        val nm = host.context.getSystemService(NotificationManager::class.java)!!
        // Reads the text of notification 1001 and then cancels all notifications, so a later call
        // gives null unless a new notification was posted.
        fun added() = shadowOf(nm).getNotification(1001)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString().also { nm.cancelAll() }
        // n is the rule count from getUpdates(null, 0L), which the first run's notification must
        // quote.
        val n = runBlocking { ApiClient.apiService.getUpdates(null, 0L).rules.size }
        assertEquals("$n numéros spam ont été ajoutés grâce à la communauté !", added())
        // A second run with nothing new posts no notification.
        assertEquals(Result.success(), work()); assertNull(added())
        runBlocking { ApiClient.apiService.reportSpam(bearer, mapOf("phone_number" to "+33677700003")) }
        // One new report since the last run gives a notification for 1 number.
        assertEquals(Result.success(), work()); assertEquals("1 numéros spam ont été ajoutés grâce à la communauté !", added())
    }

    @Test fun signedInUserListsArePushedAndPulled() {
        // With a token saved, the worker runs as this signed-in user.
        SessionManager(host.context).saveAuthToken(register("sync-lists@test.fr"))
        val u = StubApi.server.user("sync-lists@test.fr")
        synchronized(StubApi.server) {
            u.blacklist["+33677700011"] = "2024-01-01 10:00:00"
            u.whitelist["33677700012"] = "2024-01-01 10:00:00" // stored without "+"
            u.prefixes["+33700"] = "2024-01-01 10:00:00"
        }
        db {
            dao.addToPersonalBlacklist(PersonalBlacklist("+33677700021", 5L, note = "Démarchage"))
            dao.addToPersonalWhitelist(PersonalWhitelist("+33677700022", "Maman", null, 5L))
            dao.addPrefixToBlacklist(PrefixBlacklist("+33899", "Surtaxé", 5L))
        }
        assertEquals(Result.success(), work())
        synchronized(StubApi.server) {
            // The server gains the phone's entries and keeps its own exactly as stored, including
            // the whitelist number written without "+".
            assertEquals(setOf("+33677700011", "+33677700021"), u.blacklist.keys)
            assertEquals(setOf("33677700012", "+33677700022"), u.whitelist.keys)
            assertEquals(setOf("+33700", "+33899"), u.prefixes.keys)
        }
        assertEquals(setOf("+33677700011", "+33677700021"), db { dao.getAllPersonalBlacklist() }.map { it.phoneNumber }.toSet())
        // On the phone the server's "33677700012" is stored with a leading "+", as "+33677700012".
        assertEquals(setOf("+33677700012", "+33677700022"), db { dao.getAllPersonalWhitelist() }.map { it.phoneNumber }.toSet())
        assertEquals(setOf("+33700", "+33899"), db { dao.getAllPrefixBlacklist() }.map { it.prefix }.toSet())
        // entries already on the phone keep their name, note and date
        assertEquals(listOf("Démarchage", 5L, "Maman", 5L, "Surtaxé", 5L), db {
            val (b, w) = dao.getPersonalBlacklist("+33677700021")!! to dao.getPersonalWhitelist("+33677700022")!!
            // single() fails if the merge duplicated the prefix.
            val p = dao.getAllPrefixBlacklist().single { it.prefix == "+33899" }
            listOf(b.note, b.addedAt, w.name, w.addedAt, p.note, p.addedAt)
        })
    }

    @Test fun failingServerAsksForRetry() {
        // With a wrong key the server refuses, and the worker answers Result.retry(); the finally
        // block restores the usual key.
        StubApi.server.apiKey = "autre-cle"
        try {
            assertEquals(Result.retry(), work())
        } finally {
            StubApi.server.apiKey = "YOUR_API_KEY"
        }
    }
}
