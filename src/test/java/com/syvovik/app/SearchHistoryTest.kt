/*
 * Checks the search tab, the call-history tab and their row actions against an in-process content
 * provider, StubApi.server and the Room DAO. HostProvider serves the call log and contacts from
 * its companion collections, AdLoadProbe replaces the interstitial load so the tests can count ad
 * requests, and Slow makes a config value slow to write out. Each test registers a new account
 * through ApiClient, launches through AppUi, acts by visible text, then reads the server under its
 * lock and the database through runBlocking. The @Before hook must run before any launch: it
 * empties the shared companion state and registers the provider under both authorities.
 */
package com.syvovik.app

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.WRITE_CALL_LOG
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.syvovik.app.data.local.*
import com.syvovik.app.data.remote.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The host's call log and contacts, answered as their providers do. */
class HostProvider : ContentProvider() {
    /**
     * These collections live in the companion object and so outlast a single test, which is why
     * host() clears them. Call rows follow the column order _id, number, name, date, type.
     */
    companion object { val calls = mutableListOf<Array<Any?>>(); val contacts = mutableMapOf<String, String>() }
    override fun onCreate() = true
    /**
     * Projection, selection and sort order are ignored. The call-log authority receives every
     * stored row; any other URI is a contact lookup keyed by its last path segment, giving one
     * display_name row for a known number and an empty cursor otherwise.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        if (uri.authority == CallLog.AUTHORITY) MatrixCursor(arrayOf("_id", "number", "name", "date", "type")).apply { calls.forEach { addRow(it) } }
        else MatrixCursor(arrayOf("display_name")).apply { contacts[uri.lastPathSegment]?.let { addRow(arrayOf(it)) } }
    /**
     * The first selection argument is compared with each row's id as text: an argument of "2"
     * removes the row with id 2L and returns 1, while no match or no arguments return 0.
     */
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (calls.removeIf { "${it[0]}" == a?.get(0) }) 1 else 0
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Counts interstitial loads; the ad stand-in's own answer (no fill) is kept. */
@Implements(className = "com.google.android.gms.ads.interstitial.InterstitialAd\$Companion", isInAndroidSdk = false)
class AdLoadProbe {
    /**
     * Reset to zero in host() so each test counts only its own loads.
     */
    companion object { var loads = 0 }
    /**
     * Each call is counted, then failed at once with code 3 and "No fill.", so the app goes down
     * its failure path.
     */
    @Implementation fun load(c: Context, id: String, r: AdRequest, cb: InterstitialAdLoadCallback) { loads++; cb.onAdFailedToLoad(LoadAdError(3, "No fill.", "")) }
}

/** A config value that takes 300 ms to write out: the stand-in then answers as a distant server does. */
class Slow : java.util.AbstractList<Int>() { override val size: Int get() = 0.also { Thread.sleep(300) }; override fun get(index: Int) = 0 }

/** Online search with block / allow, the call history and its row actions, ads after a report or a vote. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp", shadows = [AdLoadProbe::class], instrumentedPackages = ["com.google.android.gms.ads"])
class SearchHistoryTest {
    @get:Rule val host = HostRule()
    @get:Rule val ui = AppUi()
    private val dao get() = AppDatabase.getDatabase(ui.ctx).callerIdDao()
    private val server get() = StubApi.server

    private fun register(): Pair<String, String> {
        val email = "sh${System.nanoTime()}@t.fr"
        // The nanoTime suffix gives each call a new email; the !! fails the test when registration
        // returns no token.
        return email to runBlocking { ApiClient.apiService.register(mapOf("email" to email, "password" to "pw")).token!! }
    }
    /**
     * Reads hold the server's monitor, the same lock these tests take around server state
     * elsewhere.
     */
    private fun <T> stub(read: () -> T) = synchronized(server) { read() }
    private fun <T> db(read: suspend () -> T) = runBlocking { read() }

    @Before fun host() {
        HostProvider.calls.clear(); HostProvider.contacts.clear(); AdLoadProbe.loads = 0
        // One provider class is created under both authorities, so call-log queries and contact
        // lookups from the app all land in HostProvider.
        listOf(CallLog.AUTHORITY, ContactsContract.AUTHORITY).forEach { Robolectric.buildContentProvider(HostProvider::class.java).create(it) }
    }

    @Test fun searchShowsLookupThenBlocksAndAllows() {
        val (email, token) = register()
        val (spam, unknown) = "+33710000001" to "+33710000002"
        // The server already holds a report for this number before the app asks about it.
        runBlocking { ApiClient.apiService.reportSpam("Bearer $token", mapOf("phone_number" to spam, "name" to "Arnaque SA", "category_slug" to "scam", "comment" to "Faux conseiller")) }
        HostProvider.contacts[spam] = "Tonton Marc"
        ui.launch(token)
        ui.click("Recherche")
        ui.click("Rechercher") // empty field: no request
        ui.type("Numéro de téléphone", spam)
        ui.click("Rechercher")
        ui.node("Arnaque SA")
        listOf("⚠️ Spam signalé (score : 40)", "Catégorie : scam").forEach { ui.node(it) }
        // The comment appears inside a longer text, so each node's texts are searched by
        // substring.
        assertTrue(ui.nodes().any { n -> ui.texts(n).any { "Faux conseiller" in it } })
        // The click on an empty field left no lookup keyed by a bare "+".
        assertFalse(stub { server.lookups.containsKey("+") })

        // Block with the community report (signed in, not premium, ads enabled): local list, report, one ad load.
        server.config["admob_enabled"] = true
        // The finally block turns ads off again so no later step or test loads any.
        try {
            ui.click("Bloquer")
            ui.click("Bloquer") // the dialog's
            ui.toast("Signalement envoyé à la communauté !")
            ui.node("Tonton Marc")
            assertNotNull(db { dao.getPersonalBlacklist(spam) })
            // The server holds two reports from this account for the number, the earlier "scam"
            // one and then a "telemarketing" one.
            assertEquals(listOf("scam", "telemarketing"), stub { server.reports.filter { it.phone == spam && it.email == email }.map { it.category } })
            // Waits until exactly one interstitial load has been requested.
            ui.until("pub") { AdLoadProbe.loads == 1 }
        } finally { server.config["admob_enabled"] = false }

        ui.type("Numéro de téléphone", unknown)
        ui.click("Rechercher")
        ui.node("Aucun signalement de spam (score : 0)")
        ui.node("Inconnu")
        ui.click("Autoriser")
        // The whitelist row is polled for until it appears.
        ui.until("liste blanche") { db { dao.getPersonalWhitelist(unknown) } != null }

        // A wrong API key makes the server refuse, so the next search shows the connection error;
        // the finally block puts the usual key back.
        server.apiKey = "mauvaise"
        try {
            // The field still holds the unknown number typed above.
            ui.click("Rechercher")
            ui.node("Erreur lors de la recherche. Vérifiez votre connexion.")
        } finally { server.apiKey = "YOUR_API_KEY" }
    }

    @Test fun historyMarksFilterAndRowActions() {
        val (email, token) = register()
        val (spam, mine, plain) = listOf("+33720000001", "+33720000002", "+33720000003")
        // The spam number is known locally as blocked caller-id data, mine sits in the personal
        // blacklist, and plain is in neither.
        db { dao.insertAll(listOf(LocalCallerId(spam, "Arnaque", "scam", "high", true))); dao.insertPersonalBlacklist(PersonalBlacklist(mine)) }
        // Three call-log rows with ids 1 to 3; the checks below show that Options index 0 is the
        // spam row, 1 the mine row and 2 the plain row.
        HostProvider.calls += listOf(arrayOf(1L, spam, null, 1_700_000_000_000L, CallLog.Calls.INCOMING_TYPE),
            arrayOf(2L, mine, null, 1_700_000_100_000L, CallLog.Calls.MISSED_TYPE), arrayOf(3L, plain, "Paul", 1_700_000_200_000L, CallLog.Calls.INCOMING_TYPE))
        // Both permissions are granted before launch, so the history can be read and the row
        // deletion can go through.
        shadowOf(ui.ctx as Application).grantPermissions(READ_CALL_LOG, WRITE_CALL_LOG)
        ui.launch(token)
        ui.click("Historique")
        ui.node("⚠️ Spam (scam)")
        ui.node("⛔ Bloqué par vous"); ui.node("Paul")
        // The filter hides the unflagged row; a second tap restores the full list.
        ui.click("Bloqués uniquement")
        ui.gone("Paul")
        ui.node("⚠️ Spam (scam)"); ui.node("⛔ Bloqué par vous")
        ui.click("Bloqués uniquement")
        ui.node("Paul")
        val options = { row: Int -> ui.click(ui.all("Options")[row]) }

        options(2); ui.click("Autoriser")
        // The whitelist entry takes its name from the call-log row's name column.
        ui.until("liste blanche") { db { dao.getPersonalWhitelist(plain) }?.name == "Paul" }
        options(2); ui.click("Bloquer")
        ui.click("Signaler à la communauté") // not asked: local only
        ui.click("Bloquer")
        ui.until("liste noire") { db { dao.getPersonalBlacklist(plain) } != null }
        // Nothing was sent to the server for the number blocked without the community option.
        assertTrue(stub { server.reports.none { it.phone == plain } })

        // While Slow sits in the config, every read of its size sleeps 300 ms, so the vote's
        // exchange is slowed while the toast, points and ad load are still expected.
        server.config["admob_enabled"] = true; server.config["lent"] = Slow()
        try {
            options(0); ui.click("Évaluer le tag")
            ui.click("👍 OK")
            ui.toast("Merci pour votre évaluation (+1 pt) !")
            // Votes are stored per number as "userId|category" mapped to the vote, here one
            // up-vote for scam.
            assertEquals(mapOf("${server.user(email).id}|scam" to 1), stub { server.votes[spam] })
            assertEquals(stub { server.user(email).points }, SessionManager(ui.ctx).getUserPoints())
            // After a single vote the points are 1, the same on the phone and on the server.
            assertEquals(1, SessionManager(ui.ctx).getUserPoints())
            ui.until("pub") { AdLoadProbe.loads == 1 }
        } finally { server.config["admob_enabled"] = false; server.config.remove("lent") }

        options(1); ui.click("Supprimer du journal")
        ui.toast("Supprimé du journal")
        ui.gone("⛔ Bloqué par vous")
        // The provider's delete received id 2, leaving rows 1 and 3.
        assertEquals(listOf(1L, 3L), HostProvider.calls.map { it[0] })
    }

    /**
     * No token is passed to launch and no permission is granted, so the history tab must ask for
     * access.
     */
    @Test fun historyWithoutPermissionAsksForIt() {
        HostProvider.calls += arrayOf<Any?>(1L, "+33730000001", "Zoé", 1_700_000_000_000L, CallLog.Calls.INCOMING_TYPE)
        ui.launch()
        ui.click("Historique")
        ui.node("L'accès au journal d'appels est nécessaire pour afficher l'historique.")
        // The permission is granted before the click, so when the button checks again it finds
        // access given.
        shadowOf(ui.ctx as Application).grantPermissions(READ_CALL_LOG) // the user accepts the system dialog
        ui.click("Autoriser l'accès au journal")
        ui.node("Zoé")
    }
}
