/*
 * Tests call screening under Robolectric. Each test seeds the caller-id DAO, SharedPreferences or
 * SessionManager switches, and passes a built Call.Details to
 * ProCallScreeningService.onScreenCall. It then reads back the response the shadow recorded, the
 * stats table, the blocked-call counter and the posted notification texts. Settings and rows
 * persist between calls within one test, so a switch turned on midway only affects the calls made
 * after it.
 */
package com.syvovik.app

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.telecom.Call
import android.telephony.TelephonyManager
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.LocalCallerId
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.data.local.PrefixBlacklist
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.service.ProCallScreeningService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder

/** ProCallScreeningService.onScreenCall given calls as Telecom gives them. */
@RunWith(RobolectricTestRunner::class)
class CallScreeningTest {
    @get:Rule val host = HostRule()
    private val ctx get() = host.context
    private val session get() = SessionManager(ctx)
    private val dao get() = AppDatabase.getDatabase(ctx).callerIdDao()
    /**
     * Runs a suspend DAO block on Dispatchers.IO and blocks the test thread until it returns, so
     * the seeded rows exist before the next call.
     */
    private fun <T> db(block: suspend () -> T) = runBlocking(Dispatchers.IO) { block() }

    /** Screens a call; gives "allow" / "reject" / "silence", or "none" when the service never answers. */
    private fun call(number: String?, outgoing: Boolean = false): String {
        // A new service is built for every call, so no response from an earlier call can satisfy
        // the wait below.
        val s = Robolectric.buildService(ProCallScreeningService::class.java).create().get()
        s.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(number?.let { Uri.fromParts("tel", it, null) })
            .setCallDirection(if (outgoing) Call.Details.DIRECTION_OUTGOING else Call.Details.DIRECTION_INCOMING).build())
        // Outgoing calls are expected to go unanswered, so they wait only 300 ms before returning
        // "none" instead of the 5000 ms an incoming call gets.
        if (!waitUntil(if (outgoing) 300 else 5000) { shadowOf(s).lastRespondToCallInput.isPresent }) return "none"
        val r = shadowOf(s).lastRespondToCallInput.get().callResponse
        return when {
            !r.disallowCall -> "allow"
            // Silencing disallows the call without rejecting it. Both outcomes must hide the
            // notification and keep the call-log entry, and any other flag mix gives "?", which
            // fails every assertion.
            r.silenceCall && !r.rejectCall && r.skipNotification && !r.skipCallLog -> "silence"
            r.rejectCall && !r.silenceCall && r.skipNotification && !r.skipCallLog -> "reject"
            else -> "?"
        }
    }

    /**
     * Reads the persistent blocked-call counter; it is 0 when nothing has been blocked yet.
     */
    private fun counter() = ctx.getSharedPreferences("SyvoVikStats", 0).getInt("total_blocked_calls", 0)
    /**
     * Uses timestamp 0 to fetch every stat row, each as "number:category". Sorting makes the order
     * independent of insertion order; for example ":Masqué" (hidden caller, empty number) sorts
     * after "+33…" because ':' comes after '+'.
     */
    private fun reasons() = db { AppDatabase.getDatabase(ctx).statsDao().getStatsSince(0) }.map { "${it.phoneNumber}:${it.categorySlug}" }.sorted()
    /**
     * Collects the body text of every posted notification, which is where the reason and the note
     * appear.
     */
    private fun notes() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Test fun personalBlacklistCallIsRejectedCountedAndNotified() {
        // The note stored with the entry comes back as the "Commentaire" line of the notification.
        db { dao.addToPersonalBlacklist(PersonalBlacklist("+33612345678", note = "Démarchage")) }
        assertEquals("reject", call("+33612345678"))
        assertEquals(listOf("+33612345678:Liste Noire Personnelle"), reasons())
        assertEquals(1, counter())
        assertEquals(listOf("+33612345678 (Liste Noire Personnelle) a été bloqué automatiquement.\nCommentaire : Démarchage"), notes())
    }

    @Test fun strictWhitelistLetsOnlyItsNumbersThrough() {
        session.setStrictWhitelistEnabled(true)
        db { dao.addToPersonalWhitelist(PersonalWhitelist("+33611111111")) }
        assertEquals("allow", call("+33611111111"))
        // With strict mode on, a number that is on no list is still rejected because it is missing
        // from the whitelist.
        assertEquals("reject", call("+33622222222"))
        assertEquals(listOf("+33622222222:Bloqué par Liste Blanche Stricte"), reasons())
        // Only the one rejected call posts a notification; the allowed call posts none.
        assertEquals(1, notes().size)
    }

    @Test fun ruleBranches() {
        db {
            dao.addToPersonalWhitelist(PersonalWhitelist("+33633333333"))
            dao.addToPersonalBlacklist(PersonalBlacklist("+33633333333"))
            dao.addPrefixToBlacklist(PrefixBlacklist("+3389"))
            dao.insertAll(listOf(LocalCallerId("+33644444444", "Arnaque CPF", "scam", "high", true, "Faux conseiller")))
        }
        assertEquals("allow", call("+33633333333")) // whitelist outranks blacklist
        // A null handle is a hidden number, and it is let through while the block-hidden setting
        // is off.
        assertEquals("allow", call(null)) // hidden, setting off
        session.setBlockHiddenNumbers(true)
        assertEquals("reject", call(null))
        // The stored prefix "+3389" matches the start of "+33899123456".
        assertEquals("reject", call("+33899123456"))
        // A local spam row marked as blocked does not reject the call on its own.
        assertEquals("allow", call("+33644444444")) // known spam, first time
        // The call is rejected only once the number is in the user's "blocked_spams" set. The test
        // uses commit() so the write lands before the next call.
        ctx.getSharedPreferences("UserDecisionsPrefs", 0).edit().putStringSet("blocked_spams", setOf("+33644444444")).commit()
        assertEquals("reject", call("+33644444444"))
        assertEquals("allow", call("+33655555555")) // ordinary call
        session.setBlockUnknownNumbers(true) // READ_CONTACTS not granted: every number is unknown
        assertEquals("reject", call("+33655555555"))
        // There are four rejections and four stat rows. Allowed calls leave no row, and a hidden
        // caller is stored with an empty number.
        assertEquals(listOf("+33644444444:scam", "+33655555555:Inconnu", "+33899123456:Préfixe Bloqué", ":Masqué"), reasons())
        assertEquals(4, counter())
        assertEquals(4, notes().size)
        // For a local spam row, the notification uses the row's label and description instead of a
        // list name.
        assertTrue(notes().contains("+33644444444 (Arnaque CPF) a été bloqué automatiquement.\nCommentaire : Faux conseiller"))
    }

    @Test fun nationalPrefixBlocksNumbersOfTheDeviceRegion() {
        // The device region is France, so a national-format prefix such as "0800" applies to
        // national numbers.
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("fr")
        db { dao.addPrefixToBlacklist(PrefixBlacklist("0800")) }
        assertEquals("reject", call("0800123456"))
        // "+448001234567" contains 800 after its country code but is not in national format, so
        // the "0800" prefix does not match it.
        assertEquals("allow", call("+448001234567"))
        assertEquals(listOf("0800123456:Préfixe Bloqué"), reasons())
    }

    @Test fun silenceAndNotifySettingsAndOutgoingCalls() {
        db { dao.addToPersonalBlacklist(PersonalBlacklist("+33666666666")) }
        // The service never answers outgoing calls, even to a blacklisted number.
        assertEquals("none", call("+33666666666", outgoing = true))
        session.setSilenceCalls(true)
        session.setNotifyBlocks(false)
        assertEquals("silence", call("+33666666666"))
        // A silenced call still counts as blocked.
        assertEquals(1, counter())
        // With notifications switched off, the blocked call posts nothing.
        assertFalse(notes().isNotEmpty())
    }
}
